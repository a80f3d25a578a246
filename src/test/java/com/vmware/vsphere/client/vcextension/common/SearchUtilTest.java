/*
 * Tests the SearchUtil helpers against a fixed table of three virtual machines. The areas covered
 * are filtering objects by property constraints through a data service, single-value comparisons,
 * shaping result sets, flattening constraint trees, reading the query, and taking an extension
 * spec from a relational constraint. Filtering tests reach the table through DATA_SERVICE, while
 * UNUSED throws to prove that a path never calls the data service. The static helpers build the
 * platform's query objects field by field.
 */
package com.vmware.vsphere.client.vcextension.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SearchUtilTest {
   private static final ManagedObjectReference WEB = mo("vm-1");
   private static final ManagedObjectReference DB = mo("vm-2");
   private static final ManagedObjectReference CACHE = mo("vm-3");
   /**
    * WEB matches by name, DB by its cpu of 8 and CACHE by neither, which the filter test counts
    * on.
    */
   private static final Map<ManagedObjectReference, Map<String, Object>> TABLE = Map.of(
         WEB, Map.of("name", "web-01", "cpu", 2),
         DB, Map.of("name", "db-01", "cpu", 8),
         CACHE, Map.of("name", "cache-01", "cpu", 1));
   /** The platform's data service over TABLE, as the example joins it. */
   private static final DataService DATA_SERVICE = (objects, names) -> {
      ResultSet resultSet = new ResultSet();
      resultSet.items = new ResultItem[objects.length];
      for (int i = 0; i < objects.length; i++) {
         List<PropertyValue> values = new ArrayList<>();
         for (String name : names) {
            // Unlike the example's service, this one still returns a name missing from the row,
            // with a null value.
            values.add(value(name, TABLE.get(objects[i]).get(name)));
         }
         resultSet.items[i] = new ResultItem();
         resultSet.items[i].resourceObject = objects[i];
         resultSet.items[i].properties = values.toArray(new PropertyValue[0]);
      }
      return resultSet;
   };
   private static final DataService UNUSED = (objects, names) -> {
      // Throwing here fails any test whose path reaches the data service.
      throw new AssertionError("data service called");
   };

   static ManagedObjectReference mo(String value) {
      return new ManagedObjectReference("VirtualMachine", value, "vc-1");
   }

   static PropertyValue value(String name, Object value) {
      PropertyValue property = new PropertyValue();
      property.propertyName = name;
      property.value = value;
      return property;
   }

   static PropertyConstraint constraint(String name, Comparator comparator, Object value) {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.propertyName = name;
      constraint.comparator = comparator;
      constraint.comparableValue = value;
      return constraint;
   }

   private static CompositeConstraint composite(Conjoiner conjoiner, Constraint... nested) {
      CompositeConstraint composite = new CompositeConstraint();
      composite.conjoiner = conjoiner;
      composite.nestedConstraints = nested;
      return composite;
   }

   private static QuerySpec query(Integer maxResultCount, String... names) {
      PropertySpec spec = new PropertySpec();
      spec.propertyNames = names;
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.propertySpecs = new PropertySpec[] { spec };
      query.resultSpec = new ResultSpec();
      query.resultSpec.maxResultCount = maxResultCount;
      return query;
   }

   /**
    * Collects the resource objects into a set so the assertions ignore item order.
    */
   private static Set<Object> resources(ResultSet resultSet) {
      Set<Object> resources = new HashSet<>();
      for (ResultItem item : resultSet.items) {
         resources.add(item.resourceObject);
      }
      return resources;
   }

   @Test
   void filtersByAnyConstraintAndKeepsTheRequestedConstrainedProperties() {
      // CONTAINS WEB matches web-01 regardless of case and cpu 8 is greater than 4, so WEB and DB
      // pass while CACHE (cache-01, cpu 1) does not, giving a count of 2. name is both requested
      // and constrained, owner only requested and cpu only constrained, so each item keeps name
      // alone.
      ResultSet result = SearchUtil.createFilteredResultSet(List.of(WEB, DB, CACHE),
            Set.of(constraint("name", Comparator.CONTAINS, "WEB"),
                  constraint("cpu", Comparator.GREATER, 4)),
            query(null, "name", "owner"), DATA_SERVICE);
      assertEquals(2, result.totalMatchedObjectCount);
      assertEquals(Set.of(WEB, DB), resources(result));
      for (ResultItem item : result.items) {
         assertEquals(1, item.properties.length);
         assertEquals(TABLE.get(item.resourceObject).get("name"), item.properties[0].value);
      }
   }

   @Test
   void filteringFallsBackOrFailsWithoutTheDataService() {
      QuerySpec query = query(null, "name");
      // With no constraints every object is kept, and the data service is never asked.
      ResultSet all = SearchUtil.createFilteredResultSet(List.of(WEB, DB), Set.of(), query, UNUSED);
      assertEquals(Set.of(WEB, DB), resources(all));
      // A constraint without a property name also keeps every object.
      ResultSet unnamed = SearchUtil.createFilteredResultSet(List.of(WEB, DB),
            Set.of(constraint(null, Comparator.EQUALS, "x")), query, UNUSED);
      assertEquals(Set.of(WEB, DB), resources(unnamed));
      // An empty object list gives count 0 and null items, not an empty array.
      ResultSet none = SearchUtil.createFilteredResultSet(List.of(),
            Set.of(constraint("name", Comparator.EQUALS, "x")), query, UNUSED);
      assertEquals(0, none.totalMatchedObjectCount);
      assertNull(none.items);

      IllegalStateException failure = new IllegalStateException("data service down");
      // A data service failure is not thrown: the same exception lands in error and items stays
      // null.
      ResultSet error = SearchUtil.createFilteredResultSet(List.of(WEB),
            Set.of(constraint("name", Comparator.EQUALS, "x")), query, (objects, names) -> {
               throw failure;
            });
      assertSame(failure, error.error);
      assertNull(error.items);
   }

   @Test
   void meetsConstraintComparesByTheRulesOfEachComparator() {
      // EQUALS treats two nulls as equal and null against a value as unequal, and NOT_EQUALS gives
      // the opposite in each case.
      assertTrue(SearchUtil.meetsConstraint(null, constraint("p", Comparator.EQUALS, null)));
      assertFalse(SearchUtil.meetsConstraint(null, constraint("p", Comparator.EQUALS, "a")));
      assertFalse(SearchUtil.meetsConstraint("a", constraint("p", Comparator.EQUALS, null)));
      assertTrue(SearchUtil.meetsConstraint("a", constraint("p", Comparator.EQUALS, "a")));
      assertFalse(SearchUtil.meetsConstraint(null, constraint("p", Comparator.NOT_EQUALS, null)));
      assertTrue(SearchUtil.meetsConstraint(null, constraint("p", Comparator.NOT_EQUALS, "a")));
      assertTrue(SearchUtil.meetsConstraint("a", constraint("p", Comparator.NOT_EQUALS, null)));
      assertFalse(SearchUtil.meetsConstraint("a", constraint("p", Comparator.NOT_EQUALS, "a")));

      assertTrue(SearchUtil.meetsConstraint(5, constraint("p", Comparator.GREATER, 3)));
      assertFalse(SearchUtil.meetsConstraint(3, constraint("p", Comparator.GREATER, 5)));
      assertTrue(SearchUtil.meetsConstraint(3, constraint("p", Comparator.SMALLER, 5)));
      assertFalse(SearchUtil.meetsConstraint(5, constraint("p", Comparator.SMALLER, 3)));
      // Integer 5 against Long 3 is not greater, so the comparable value has to match the
      // property's numeric type.
      assertFalse(SearchUtil.meetsConstraint(5, constraint("p", Comparator.GREATER, 3L)));

      // Text comparisons ignore case: MATCHES finds AGENT inside EsxAgent and STARTS_WITH finds
      // esx at its start.
      assertTrue(SearchUtil.meetsConstraint("EsxAgent",
            constraint("p", Comparator.MATCHES, "AGENT")));
      // TEXTUALLY_MATCHES reads * as a wildcard, while CONTAINS looks for a literal *, which x
      // lacks.
      assertTrue(SearchUtil.meetsConstraint("x",
            constraint("p", Comparator.TEXTUALLY_MATCHES, "*")));
      assertFalse(SearchUtil.meetsConstraint("x", constraint("p", Comparator.CONTAINS, "*")));
      assertTrue(SearchUtil.meetsConstraint("EsxAgent",
            constraint("p", Comparator.STARTS_WITH, "esx")));
      assertTrue(SearchUtil.meetsConstraint("EsxAgent",
            constraint("p", Comparator.ENDS_WITH, "AGENT")));
      assertFalse(SearchUtil.meetsConstraint("EsxAgent",
            constraint("p", Comparator.ENDS_WITH, "esx")));
      // CONTAINS fails on a non-string value such as 12, and on null.
      assertFalse(SearchUtil.meetsConstraint(12, constraint("p", Comparator.CONTAINS, "1")));
      assertFalse(SearchUtil.meetsConstraint(null, constraint("p", Comparator.CONTAINS, "1")));

      List<PropertyValue> properties = List.of(value("name", "web"));
      // A property missing from the list does not count as null, so EQUALS null on cpu fails. An
      // empty constraint list counts as met.
      assertFalse(SearchUtil.meetsAnyConstraint(properties,
            List.of(constraint("cpu", Comparator.EQUALS, null))));
      assertTrue(SearchUtil.meetsAnyConstraint(properties, List.of()));
   }

   @Test
   void createResultSetCountsOrShapesEachKindOfObject() {
      // A maxResultCount of 0 gives the count, 2, and null items.
      ResultSet count = SearchUtil.createResultSet(List.of(WEB, DB), Set.of("name"),
            query(0).resultSpec);
      assertEquals(2, count.totalMatchedObjectCount);
      assertNull(count.items);

      ResultObject withProperties = ResultObject.newInstance(DB);
      withProperties.add(value("name", "db-01"), value("cpu", 8));
      // An anonymous subclass of ManagedObjectReference, used to show that the result set holds a
      // plain reference equal to it.
      ManagedObjectReference subclass =
            new ManagedObjectReference("VirtualMachine", "vm-3", "vc-1") {
            };
      // A plain reference is used as it is. A ResultObject contributes its reference and only the
      // requested cpu value 8. The subclass becomes a plain ManagedObjectReference equal to CACHE.
      ResultSet shaped = SearchUtil.createResultSet(List.of(WEB, withProperties, subclass),
            Set.of("cpu"), null);
      assertSame(WEB, shaped.items[0].resourceObject);
      assertSame(DB, shaped.items[1].resourceObject);
      assertEquals(1, shaped.items[1].properties.length);
      assertEquals(8, shaped.items[1].properties[0].value);
      assertEquals(ManagedObjectReference.class, shaped.items[2].resourceObject.getClass());
      assertEquals(CACHE, shaped.items[2].resourceObject);

      // No matching property gives null rather than an empty result.
      assertNull(SearchUtil.filterProperties(List.of(value("name", "a")), Set.of("cpu")));
      List<ResultItem> items = List.of(new ResultItem(), new ResultItem());
      // setResource puts the same resource on every item.
      SearchUtil.setResource(items, WEB);
      assertSame(WEB, items.get(0).resourceObject);
      assertSame(WEB, items.get(1).resourceObject);
   }

   @Test
   void getSubConstraintsFlattensTheTreeByConjoinerAndTargetType() {
      PropertyConstraint a = constraint("a", Comparator.EQUALS, 1);
      PropertyConstraint b = constraint("b", Comparator.EQUALS, 1);
      PropertyConstraint c = constraint("c", Comparator.EQUALS, 1);
      PropertyConstraint d = constraint("d", Comparator.EQUALS, 1);
      PropertyConstraint typed = constraint("e", Comparator.EQUALS, 1);
      typed.targetType = "Host";
      ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
      // The tree is AND(a, typed, identity, OR(b, AND(c, d)), OR(AND(d))). typed carries the
      // target type Host, and identity is not a PropertyConstraint.
      Constraint tree = composite(Conjoiner.AND, a, typed, identity,
            composite(Conjoiner.OR, b, composite(Conjoiner.AND, c, d)),
            composite(Conjoiner.OR, composite(Conjoiner.AND, d)));

      // With no target type and no conjoiner, every PropertyConstraint leaf without a target type
      // is collected at any depth. d appears twice in the tree but once in the set.
      assertEquals(Set.of(a, b, c, d),
            SearchUtil.getSubConstraints(tree, PropertyConstraint.class, null, null, false));
      assertEquals(Set.of(typed),
            SearchUtil.getSubConstraints(tree, PropertyConstraint.class, "Host", null, false));
      // Asking for AND leaves gives a and d but not c, which sits in AND(c, d) below a two-way OR.
      // With the last flag true, c is collected as well.
      assertEquals(Set.of(a, d), SearchUtil.getSubConstraints(tree, PropertyConstraint.class,
            null, Conjoiner.AND, false));
      assertEquals(Set.of(a, c, d), SearchUtil.getSubConstraints(tree, PropertyConstraint.class,
            null, Conjoiner.AND, true));
   }

   @Test
   void readsTheQuery() {
      // The empty name is dropped and the null PropertySpec is skipped, so the set is name and
      // cpu.
      QuerySpec query = query(null, "name", "", "cpu");
      assertEquals(Set.of("name", "cpu"), SearchUtil.propertySet(
            new PropertySpec[] { null, query.resourceSpec.propertySpecs[0] }));
      assertTrue(SearchUtil.isPropertyRequested("cpu", query));
      assertFalse(SearchUtil.isPropertyRequested("owner", query));
      // A null query requests nothing, while an empty property name is refused.
      assertFalse(SearchUtil.isPropertyRequested("cpu", null));
      assertThrows(IllegalArgumentException.class, () -> SearchUtil.isPropertyRequested("", query));

      query.options = Map.of("live", true);
      assertTrue(SearchUtil.queryHasOption(query, "live", true));
      // An absent option matches an expected null but not false.
      assertTrue(SearchUtil.queryHasOption(query, "absent", null));
      assertFalse(SearchUtil.queryHasOption(query, "absent", false));

      PropertyConstraint first = constraint("name", Comparator.EQUALS, "a");
      List<PropertyConstraint> constraints =
            List.of(constraint("cpu", Comparator.EQUALS, 1), first,
                  constraint("name", Comparator.EQUALS, "b"));
      // With two constraints on name, the first in list order is returned.
      assertSame(first, SearchUtil.getPropertyConstraint(constraints, "name"));
      assertFalse(SearchUtil.isPropertyConstrained(constraints, "owner"));
      // Only elements of the requested type are kept; the string and the null are dropped.
      assertEquals(List.of(first), SearchUtil.getElementsOfType(PropertyConstraint.class,
            new Object[] { "x", null, first }));
   }

   @Test
   void getRelatedExtensionSpecTakesOnlyAnIdentityOnAnExtensionUri() {
      ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
      identity.target = ExtensionUriSpec.toDataServiceUri("com.example.agent", "vc-1");
      RelationalConstraint related = new RelationalConstraint();
      related.constraintOnRelatedObject = identity;
      // The identity's targetType is still unset, yet the spec is read from the target URI alone.
      ExtensionUriSpec spec = SearchUtil.getRelatedExtensionSpec(related);
      assertArrayEquals(new String[] { "com.example.agent", "vc-1" },
            new String[] { spec.getKey(), spec.getServerGuid() });
      // Once targetType is set, filterRelatedObject returns the target only when both the class
      // and the type name match.
      identity.targetType = ExtensionUriSpec.RESOURCE_NAME;
      assertSame(identity.target, SearchUtil.filterRelatedObject(related, URI.class,
            ExtensionUriSpec.RESOURCE_NAME));
      assertNull(SearchUtil.filterRelatedObject(related, URI.class, "Host"));
      assertNull(SearchUtil.filterRelatedObject(related, String.class, null));

      // A VirtualMachine URI is not an extension URI, and a property constraint is not an identity
      // constraint, so both give null.
      identity.target = DefaultUriSchemeUtil.createUri("VirtualMachine", "vc-1/vm-1");
      assertNull(SearchUtil.getRelatedExtensionSpec(related));
      related.constraintOnRelatedObject = constraint("name", Comparator.EQUALS, "x");
      assertNull(SearchUtil.getRelatedExtensionSpec(related));
   }
}
