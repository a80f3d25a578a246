/*
 * Stand-in for the platform SDK's VC extension record: its key and the servers it registered.
 */
package com.vmware.vim.binding.vim;

public class Extension {
   private String key;
   private ServerInfo[] server;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public ServerInfo[] getServer() {
      return server;
   }

   public void setServer(ServerInfo[] server) {
      this.server = server;
   }

   /** One server of an extension: its type and URL, where a "*" host stands for the VC host. */
   public static class ServerInfo {
      private String type;
      private String url;

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }
}
