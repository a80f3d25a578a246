/*
 * Stand-in for the platform's object helpers: a shallow copy by reflection and a comparison of
 * Comparables.
 */
package com.vmware.vise.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectUtil {

   /**
    * A new instance of type, made through its no-arg constructor, with every non-static field
    * of type and its superclasses copied from source.
    */
   public static <T> T shallowCopy(Object source, Class<T> type) {
      try {
         T copy = type.getDeclaredConstructor().newInstance();
         for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
               if (!Modifier.isStatic(field.getModifiers())) {
                  field.setAccessible(true);
                  field.set(copy, field.get(source));
               }
            }
         }
         return copy;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot copy " + source + " to " + type.getName(), e);
      }
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   public static int compare(Object first, Object second) {
      return ((Comparable) first).compareTo(second);
   }
}
