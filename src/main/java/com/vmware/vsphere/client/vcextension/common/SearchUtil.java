package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResourceItem;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collection of Search-related utilities for plugin data providers.
 */
public class SearchUtil {
   private static final Log _logger = LogFactory.getLog(SearchUtil.class);

   /**
    * Helper for data providers, creates a ResultSet object from the given list
    * of objects, keeping only the objects that meet any of the given constraints.
    * @param providerObjects A list of objects to apply the constraints to
    * @param propertyConstraints A set of constraints to apply to the given list of
    * objects
    * @param query The query whose requested properties and result spec are used
    * @param dataService The data service used to fetch the constrained properties
    */
   public static ResultSet createFilteredResultSet(
         List<? extends ManagedObjectReference> providerObjects,
         Set<PropertyConstraint> propertyConstraints,
         QuerySpec query,
         DataService dataService) {
      // query is not checked here, but propertySet(query) below rejects null.
      Validate.notNull(propertyConstraints);
      Validate.notNull(providerObjects);
      Validate.notNull(dataService);

      if (providerObjects.isEmpty()) {
         return ResultUtil.newEmptyResultSet();
      }

      Set<String> requestedProperties = propertySet(query);

      // With no constraints there is nothing to filter, so every object is returned without
      // calling the data service.
      if (propertyConstraints.isEmpty()) {
         return createResultSet(providerObjects, requestedProperties, query.resultSpec);
      }

      Set<String> filterProperties = getFilterProperties(propertyConstraints);

      // If every constraint lacks a property name, nothing can be fetched. The objects are then
      // returned unfiltered instead of all being dropped.
      if (filterProperties.isEmpty()) {
         _logger.error("Failed to extract property names from property constraints.");
         return createResultSet(providerObjects, requestedProperties, query.resultSpec);
      }

      // Only the constrained properties are fetched. createResultSet then keeps those that were
      // also requested, so a requested property that no constraint names is absent from the items.
      try {
         // Create ResultObjects for the given objects so that we can apply the property
         // constraints

         List<ResultObject> objectsWithProperties = getProperties(
               filterProperties, providerObjects, dataService);

         // An explicit iterator is needed to remove entries while looping. getProperties returns a
         // new ArrayList, so the list can be changed in place.
         Iterator<ResultObject> it = objectsWithProperties.iterator();

         while (it.hasNext()) {
            ResultObject propertyHolder = it.next();
            if (!meetsAnyConstraint(propertyHolder.getProperties(), propertyConstraints)) {
               it.remove();
            }
         }

         return createResultSet(objectsWithProperties, requestedProperties, query.resultSpec);
      } catch (Exception dataServiceException) {
         _logger.error("Exception occured getting " +
               filterProperties.size() + " properties for " +
               providerObjects.size() + " objects",
               dataServiceException);
         return ResultUtil.newErrorResultSet(dataServiceException);
      }
   }

   /**
    * Convenience check for requests that only want the object count, those tend to have
    * the maxResultCount = 0 in the result spec.
    */
   public static boolean isObjectCountQuery(ResultSpec resultSpec) {
      // Only an explicit zero counts. A null spec or a null maxResultCount is not a count query.
      return resultSpec != null && resultSpec.maxResultCount != null &&
            resultSpec.maxResultCount.intValue() == 0;
   }

   /**
    * query must not be null.
    */
   public static boolean isObjectCountQuery(QuerySpec query) {
      return isObjectCountQuery(query.resultSpec);
   }

   /**
    * Helper for data providers, creates a ResultSet object without items
    * that holds only the given object count.
    */
   public static ResultSet createResultSet(int count) {
      // items stays null; only the total count is set.
      ResultSet results = new ResultSet();

      results.totalMatchedObjectCount = count;

      return results;
   }

   /**
    * Helper for data providers, creates a ResultSet object from the given list
    * of provider objects.
    */
   public static ResultSet createResultSet(
         List<? extends ManagedObjectReference> providerObjects,
         Set<String> requestedProperties,
         ResultSpec resultSpec) {
      // Handle empty result sets
      if (providerObjects.isEmpty()) {
         return ResultUtil.newEmptyResultSet();
      }

      ResultSet resultSet = new ResultSet();
      resultSet.totalMatchedObjectCount = providerObjects.size();

      // A count-only query gets the total but no items.
      if (isObjectCountQuery(resultSpec)) {
         return resultSet;
      }

      resultSet.items = new ResultItem[providerObjects.size()];

      for (int i = 0; i < providerObjects.size(); i++) {
         ManagedObjectReference obj = providerObjects.get(i);

         ResultItem result = new ResultItem();

         // The exact class check passes plain references through unchanged. A ResultObject is
         // unwrapped to its source along with its fetched properties, filtered to the requested
         // set. Any other subclass is shallow-copied to a plain ManagedObjectReference.
         if (obj.getClass().equals(ManagedObjectReference.class)) {
            result.resourceObject = obj;
         } else if (obj instanceof ResultObject) {
            result.resourceObject = ((ResultObject) obj).getSourceObject();
            List<PropertyValue> properties = ((ResultObject) obj).getProperties();
            result.properties = filterProperties(properties, requestedProperties);
         } else {
            result.resourceObject =
                  ObjectUtil.shallowCopy(obj, ManagedObjectReference.class);
         }

         resultSet.items[i] = result;
      }

      return resultSet;
   }

   /**
    * Returns null rather than an empty array when nothing is kept. For example, properties [name,
    * id] with keep {state} give null.
    */
   public static PropertyValue[] filterProperties(
         List<PropertyValue> properties, Set<String> propertiesToKeep) {
      // This is only a shortcut: the loop would also end with null here.
      if (properties.isEmpty() && !propertiesToKeep.isEmpty()) {
         return null;
      }
      List<PropertyValue> filtered = new ArrayList<PropertyValue>();
      for (PropertyValue property : properties) {
         if (propertiesToKeep.contains(property.propertyName)) {
            filtered.add(property);
         }
      }
      return CollectionUtils.isEmpty(filtered) ?
            null : filtered.toArray(new PropertyValue[filtered.size()]);
   }


   /**
    * Utility method used to type check and get a relation target and compare it to a given
    * resource type.
    *
    * The method checks if the target of the relation is constrained by an
    * ObjectIdentityConstraint.
    * @param constraint The relational constraint
    * @param relatedObjectType The type which the constraint target must be assignable too
    * @param relatedResourceType An expected resource type
    * @return The filtered object of type T, null if it doesn't satisfy the constraints listed above
    */
   @SuppressWarnings("unchecked")
   public static <T> T filterRelatedObject(
         RelationalConstraint constraint,
         Class<T> relatedObjectType, String relatedResourceType) {
      Validate.notNull(constraint);
      Validate.notNull(relatedObjectType);

      // Only an identity constraint names one concrete target. Any other kind of constraint on the
      // related object yields null.
      if (!(constraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
         _logger.error("Relation must be constrained to a specific object " +
               "by an ObjectIdentityConstraint. The constraint on the related entity " +
               "is of an invalid type " +
               constraint.constraintOnRelatedObject.getClass().getName());
         return null;
      }

      ObjectIdentityConstraint source =
            (ObjectIdentityConstraint) constraint.constraintOnRelatedObject;

      if (!relatedObjectType.isInstance(source.target)) {
         _logger.error("The related object must be of type " + relatedObjectType.getCanonicalName());
         return null;
      }

      // A null relatedResourceType skips the target type check entirely.
      if (relatedResourceType == null || relatedResourceType.equals(source.targetType)) {
         return (T) source.target;
      }

      return null;
   }

   /**
    * Utility method which will filter the elements of a typed collection
    * by runtime type.
    * @param type A type found in {@code items}
    * @param items An array of elements which are of type {@code type}
    * @return A list of all elements which are of runtime type {@code type}
    */
   public static <T> List<T> getElementsOfType(Class<T> type, Object[] items) {
      Validate.notNull(type);
      Validate.notNull(items);
      List<T> result = new ArrayList<T>();
      // Nulls and elements of other types are skipped, and the input order is kept.
      for (int i = 0; i < items.length; i++) {
         if (type.isInstance(items[i])) {
            result.add(type.cast(items[i]));
         }
      }
      return result;
   }

   /**
    * Gets the set of property names from a given collection of PropertyConstraints.
    * @param propertyConstraints A collection of property constraints, given by e.g
    * {@link SearchUtil#getSubConstraints(Constraint, Class, String, Conjoiner, boolean)}
    * @return The set of property names derived from the given constraints
    */
   public static Set<String> getFilterProperties(
         Collection<PropertyConstraint> propertyConstraints) {
      Validate.notNull(propertyConstraints);
      if (propertyConstraints.isEmpty()) {
         return Collections.emptySet();
      }
      Set<String> result = new HashSet<String>();
      for (PropertyConstraint pc : propertyConstraints) {
         // Constraints without a name are logged and skipped, so a non-empty input can still give
         // an empty set.
         if (StringUtils.isEmpty(pc.propertyName)) {
            _logger.warn("A property constraint contained an empty or null " +
                  "property name");
         } else {
            result.add(pc.propertyName);
         }
      }
      return result;
   }

   /**
    * Utility method, fetches the given properties of a collection of managed object
    * references and returns them as a list of {@link ResultObject}.
    */
   public static List<ResultObject> getProperties(Set<String> propertySet,
         Collection<? extends ManagedObjectReference> objects, DataService dataService)
               throws Exception {
      Validate.notNull(propertySet);
      Validate.notNull(objects);
      Validate.notNull(dataService);

      // An empty property set is rejected here instead of issuing a query with no properties.
      if (propertySet.isEmpty()) {
         throw new IllegalArgumentException("Property set is empty");
      }
      if (objects.isEmpty()) {
         return Collections.emptyList();
      }

      String[] properties =
            propertySet.toArray(new String[propertySet.size()]);
      PropertyValue[] propertyValues = QueryUtil.getProperties(dataService,
            objects.toArray(), properties);

      // Entries are keyed by the caller's objects. Duplicate inputs collapse into one entry, and
      // the returned list follows HashMap order, not input order.
      Map<ManagedObjectReference, ResultObject> result =
            new HashMap<ManagedObjectReference, ResultObject>();

      for (ManagedObjectReference obj : objects) {
         // An input that is already a ResultObject is reused, so the fetched values are appended
         // to the properties it already holds.
         ResultObject resultObj =
               (obj instanceof ResultObject) ?
               (ResultObject) obj :
               ResultObject.newInstance(obj);

         result.put(obj, resultObj);
      }

      for (PropertyValue value : propertyValues) {
         // Each returned value must belong to one of the requested objects. With assertions
         // disabled, an unmatched resource object fails at the get call with a
         // NullPointerException.
         assert (value.resourceObject instanceof ManagedObjectReference);
         ManagedObjectReference provider = (ManagedObjectReference) value.resourceObject;
         assert (result.containsKey(provider));
         result.get(provider).add(value);
      }
      return new ArrayList<ResultObject>(result.values());
   }

   public static ExtensionUriSpec getRelatedExtensionSpec(RelationalConstraint constraint) {
      // The resource type is passed as null so any target is accepted here; the type is then read
      // from the URI itself.
      URI relatedObject = SearchUtil.filterRelatedObject(constraint, URI.class, null);

      if (relatedObject == null) {
         return null;
      }

      String relatedResourceType = DefaultUriSchemeUtil.getType(relatedObject);
      if (!ExtensionUriSpec.RESOURCE_NAME.equals(relatedResourceType)) {
         return null;
      }

      // This can still return null when the id does not have exactly two non-empty segments.
      return ExtensionUriSpec.fromDataServiceUri(relatedObject);
   }

   /**
    * Retrieve all non-composite child constraints by deeply traversing
    * a given constraint tree.
    * @param parentConstraint A root constraint
    * @param requiredSubConstraintType A constraint type to filter by, child constraints of this
    * type will be returned.
    * @param subConstraintTargetType An expected target type; null matches only constraints
    * without a target type.
    * @param allowedComposite An allowed composite option. If provided, only nested composite constraints
    * with this conjoiner will be expanded, the remaining composite constraints will be ignored.
    * @return The set of child constraints which are of type {@code <T>}
    */
   public static <T> Set<T> getSubConstraints(Constraint parentConstraint,
         Class<T> requiredSubConstraintType, String subConstraintTargetType,
         Conjoiner allowedComposite, boolean ignoreBaseCompositeConjoiner) {
      Set<T> result = new HashSet<T>();
      return getSubConstraintsRecursively(parentConstraint, requiredSubConstraintType,
            subConstraintTargetType, allowedComposite, ignoreBaseCompositeConjoiner, result);
   }

   @SuppressWarnings("unchecked")
   private static <T> Set<T> getSubConstraintsRecursively(Constraint constraint, Class<T> constraintType,
         String targetType, Conjoiner allowedComposite, boolean ignoreBaseCompositeConjoiner,
         Set<T> result) {
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;

         if (composite.nestedConstraints == null) {
            return result;
         }

         // A composite with a single child is unwrapped regardless of its conjoiner, so a
         // one-element OR is treated like its child.
         if (composite.nestedConstraints.length == 1) {
            return getSubConstraintsRecursively(composite.nestedConstraints[0],
                  constraintType, targetType, allowedComposite, ignoreBaseCompositeConjoiner, result);
         }

         // For example, with allowedComposite AND, a nested OR with several children is skipped.
         // If ignoreBaseCompositeConjoiner is set, that OR's composite children are still
         // descended into, but its leaf children are dropped.
         boolean conjoinerAllowed = (allowedComposite == null ||
                                     allowedComposite.equals(composite.conjoiner));
         for (Constraint subConstraint : composite.nestedConstraints) {
            if (conjoinerAllowed ||
               (ignoreBaseCompositeConjoiner && (subConstraint instanceof CompositeConstraint))) {
               getSubConstraintsRecursively(subConstraint, constraintType,
                     targetType, allowedComposite, ignoreBaseCompositeConjoiner, result);
            }
         }
      } else if (constraintType.isInstance(constraint)) {
         // A null targetType matches only constraints whose own target type is null; it is not a
         // wildcard.
         if ((targetType == null && constraint.targetType == null) ||
             (targetType != null && targetType.equals(constraint.targetType))) {
            // The result is a HashSet, so equal constraints found in several branches appear once.
            result.add((T) constraint);
         }
      }

      return result;
   }

   /**
    * Checks if the given property has been requested by the given query.
    * Will take into account only the resource property requests.
    * @param propertyName The property name to look for
    * @param query The query to check
    * @return True if the property is found
    */
   public static boolean isPropertyRequested(String propertyName, QuerySpec query) {
      // An empty name is an error, while a null query simply answers false.
      if (StringUtils.isEmpty(propertyName)) {
         throw new IllegalArgumentException("propertyName is null or empty");
      }

      if (query == null || query.resourceSpec == null
            || ArrayUtils.isEmpty(query.resourceSpec.propertySpecs)) {
         return false;
      }

      for (PropertySpec propertySpec : query.resourceSpec.propertySpecs) {
         for (String name : propertySpec.propertyNames) {
            if (propertyName.equals(name)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Check if the given value matches the given property constraint.
    * Supports EQUALS, TEXTUALLY_MATCHES, MATCHES, CONTAINS, STARTS_WITH, ENDS_WITH,
    * GREATER, SMALLER comparators.
    *
    * @param value The value to check
    * @param constraint The constraint to apply.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public static boolean meetsConstraint(Object value, PropertyConstraint constraint) {
      Validate.notNull(constraint);

      // EQUALS and NOT_EQUALS accept null on either side, and two nulls count as equal.
      if (constraint.comparator == Comparator.EQUALS) {
         return (value == constraint.comparableValue) ||
                (value != null && value.equals(constraint.comparableValue));
      } else if (constraint.comparator == Comparator.NOT_EQUALS) {
         return (value != constraint.comparableValue) &&
                (value == null || !value.equals(constraint.comparableValue));
      }

      // Every other comparator fails on a null value.
      if (value == null) {
         return false;
      }

      // Ordering requires both values to be of exactly the same class. For example, Integer 5
      // against Long 3 is not compared and falls through to the unsupported warning.
      if (value.getClass().equals(constraint.comparableValue.getClass()) &&
         value instanceof Comparable &&
         constraint.comparableValue instanceof Comparable &&
         (constraint.comparator == Comparator.GREATER ||
          constraint.comparator == Comparator.SMALLER)) {
         switch (constraint.comparator) {
         case SMALLER:
            return ObjectUtil.compare(value, constraint.comparableValue) < 0;
         case GREATER:
            return ObjectUtil.compare(value, constraint.comparableValue) > 0;
         }
      }

      if (value instanceof String &&
          constraint.comparableValue instanceof String) {
         // String comparisons ignore case by lowercasing both sides. MATCHES is a substring test,
         // and a lone "*" matches everything, so "EsxAgent" matches "agent".
         String stringConstraint = ((String) constraint.comparableValue).toLowerCase();
         String stringProperty = ((String) value).toLowerCase();

         switch (constraint.comparator) {
         case MATCHES:
         case TEXTUALLY_MATCHES:
            if ("*".equals(stringConstraint)) {
               return true;
            }
            return stringProperty.contains(stringConstraint);
         case CONTAINS:
            return stringProperty.contains(stringConstraint);
         case ENDS_WITH:
            return stringProperty.endsWith(stringConstraint);
         case STARTS_WITH:
            return stringProperty.startsWith(stringConstraint);
         }
      }

      // This is also reached for supported comparators when the value types don't fit, such as
      // CONTAINS against a non-String value.
      _logger.warn("Search constraint comparator " + constraint.comparator + " not supported");
      return false;
   }

   /**
    * Returns true if any single constraint matches, and a constraint whose property is missing
    * fails. An empty collection or one holding only nulls gives true.
    */
   public static boolean meetsAnyConstraint(List<PropertyValue> properties,
         Collection<PropertyConstraint> constraints) {
      Validate.notNull(properties);
      Validate.notNull(constraints);

      if (constraints.isEmpty()) {
         return true;
      }

      Map<String, Object> propertyValuesByName = new HashMap<String, Object>();
      for (PropertyValue property : properties) {
         // When names repeat, the last value wins.
         propertyValuesByName.put(property.propertyName, property.value);
      }

      boolean constraintExists = false;

      for (PropertyConstraint constraint : constraints) {
         if (constraint != null) {
            constraintExists = true;

            if (propertyValuesByName.containsKey(constraint.propertyName) &&
               SearchUtil.meetsConstraint(
                     propertyValuesByName.get(constraint.propertyName), constraint)) {
               return true;
            }
         }
      }
      return !constraintExists;
   }

   /**
    * The array itself must not be null. Null specs and empty names are skipped, and duplicates
    * collapse in the set.
    */
   public static Set<String> propertySet(PropertySpec[] propertySet) {
      Set<String> result = new HashSet<String>();
      for (PropertySpec propertySpec : propertySet) {
         if (propertySpec == null || ArrayUtils.isEmpty(propertySpec.propertyNames)) {
            continue;
         }
         for (String property : propertySpec.propertyNames) {
            if (StringUtils.isNotEmpty(property)) {
               result.add(property);
            }
         }
      }
      return result;
   }

   public static Set<String> propertySet(QuerySpec query) {
      Validate.notNull(query);

      if (query.resourceSpec == null || query.resourceSpec.propertySpecs == null){
         return Collections.emptySet();
      }

      return propertySet(query.resourceSpec.propertySpecs);
   }

   public static boolean queryHasOption(QuerySpec query, String name, Object value) {
      Validate.notNull(query);
      Validate.notNull(name);

      if (query.options == null || query.options.isEmpty()) {
         return false;
      }

      // An absent option matches only a null expected value. Otherwise the stored value's equals
      // decides.
      Object val = query.options.get(name);
      if (val == null) {
         return value == null;
      }

      return val.equals(value);
   }

   /**
    * Check if a certain property is constrained.
    * @param constraints The list of constraints
    * @param propertyName The property to check
    * @return True if the property is constrained, false otherwise.
    */
   public static boolean isPropertyConstrained(
         Iterable<PropertyConstraint> constraints, String propertyName) {
      return getPropertyConstraint(constraints, propertyName) != null;
   }

   /**
    * Finds a property constraint for a certain property.
    * @param constraints The list of constraints
    * @param propertyName The property to check
    * @return The constraint found, otherwise null.
   */
   public static PropertyConstraint getPropertyConstraint(
         Iterable<PropertyConstraint> constraints, String propertyName) {
      Validate.notNull(constraints);
      Validate.notNull(propertyName);
      // Returns the first constraint with that name; any later ones are ignored.
      for (PropertyConstraint constraint : constraints) {
         if (propertyName.equals(constraint.propertyName)) {
            return constraint;
         }
      }
      return null;
   }

   /**
    * Sets the resource property of the given result items to the given resource.
    * @param items The items to apply the resource to
    * @param resource The resource to apply
    */
   public static void setResource(Collection<? extends ResourceItem> items, Object resource) {
      Validate.notNull(items);
      // This overwrites any resource already set on each item.
      for (ResourceItem item : items) {
         item.resourceObject = resource;
      }
   }
}
