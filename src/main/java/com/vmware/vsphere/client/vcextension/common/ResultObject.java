package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Represents an object for which some or all properties are known. This
 * may be a {@link ManagedObjectReference} instance for a VC managed object,
 * or a data object such as an OVF package.
 */
public class ResultObject extends ManagedObjectReference {
   private static final long serialVersionUID = 1L;

   /**
    * This is the reference the instance was built from. createResultSet returns it as the item's
    * resource object instead of this subclass.
    */
   private final ManagedObjectReference _sourceObject;
   private List<PropertyValue> _properties;
   /**
    * This is a lazy index over _properties. It stays null until the first lookup and is rebuilt
    * only after add has set _propertiesDirty.
    */
   private Map<String, PropertyValue> _propertiesByName;
   private boolean _propertiesDirty = false;

   /**
    * Creates a {@link ResultObject} instance by copying properties from a
    * {@link ManagedObjectReference}.
    * @param moref the managed object reference
    */
   private ResultObject(ManagedObjectReference moref) {
      super(moref.getType(), moref.getValue(), moref.getServerGuid());
      this._sourceObject = moref;
   }

   /**
    * Creates a {@link ResultObject} instance by copying properties from a
    * {@link ManagedObjectReference}.
    * @param moref the managed object reference
    * @return the new instance
    */
   public static ResultObject newInstance(ManagedObjectReference moref) {
      Validate.notNull(moref);
      return new ResultObject(moref);
   }

   public ManagedObjectReference getSourceObject() {
      return _sourceObject;
   }

   /**
    * Gets all properties associated with this object.
    */
   public List<PropertyValue> getProperties() {
      return _properties;
   }

   /**
    * Checks whether any properties are associated with this object.
    */
   public boolean hasProperties() {
      return _properties != null && !_properties.isEmpty();
   }

   /**
    * Gets the value of a specific property.
    *
    * @param prop the name of the property
    * @return the value of the property, or null if the property is not found.
    */
   public Object getPropertyValue(String prop) {
      if (StringUtils.isEmpty(prop)) {
         throw new IllegalArgumentException("property name is null");
      }

      // This check must come before the map is used, because _propertiesByName is still null until
      // a lookup follows an add.
      if (_properties == null || _properties.isEmpty()) {
         return null;
      }

      if (_propertiesDirty) {
         updatePropertyMap();
      }

      // When several properties share a name, the one added last wins, because later entries
      // overwrite earlier ones in the map.
      PropertyValue pv = _propertiesByName.get(prop);
      if (pv == null) {
         return null;
      } else {
         return pv.value;
      }
   }

   /**
    * Adds properties to the {@link ResultObject}.
    * @param objProperty the property or array of properties to add to the
    * list of properties
    */
   public void add(PropertyValue... objProperty) {
      if (objProperty == null) {
         throw new IllegalArgumentException("objProperty is null");
      }

      // An empty call returns early, so the dirty flag and the list stay unchanged.
      if (objProperty.length == 0) {
         return;
      }

      _propertiesDirty = true;
      if (_properties == null) {
         _properties = new ArrayList<PropertyValue>();
      }
      Collections.addAll(_properties, objProperty);
   }

   /**
    * The map is refilled, not cleared. This is enough because add only ever appends, so every
    * earlier entry is put again.
    */
   private void updatePropertyMap() {
      if (_propertiesByName == null) {
         _propertiesByName = new HashMap<String, PropertyValue>();
      }

      for (PropertyValue propertyValue : _properties) {
         _propertiesByName.put(propertyValue.propertyName, propertyValue);
      }

      _propertiesDirty = false;
   }
}
