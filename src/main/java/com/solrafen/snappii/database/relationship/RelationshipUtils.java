/*
 * Resolves relationships between data sources from the application config and turns them into
 * query parameters and key values. getWereClause finds the relationship linking a query's parent
 * item to the queried data source and builds one-to-many or many-to-many filter parameters from
 * the parent item's values. The qetParentKey methods read the linking key back out of such
 * parameters or out of an item's data. getRelationsForDataSource and checkChildsForRelationship
 * select the relationships that touch given data sources, and generateRelationKeyValue fills or
 * generates key fields on a record.
 */
package com.solrafen.snappii.database.relationship;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.network.transferobjects.ManyToManyQueryParams;
import com.solrafen.snappii.network.transferobjects.OneToManyQueryParams;
import com.solrafen.snappii.network.transferobjects.QueryParams;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RelationshipUtils
{
    public static final String ERROR_RELATION_TWO_DATA_SOURCE = "Between the two data sources can be only one relationship";
    public static final String SUB_ITEM = "subItem";

    public static final String TAG = RelationshipUtils.class.getSimpleName();

    /**
     * Junction-table column names. Which one is selected and which one is filtered on swaps with
     * the side of the relationship the queried data source is on.
     */
    public static final String JUNCTION_CURRENT_ID = "currentId";

    public static final String JUNCTION_RELATION_ID = "relatedId";

    private RelationshipUtils()
    {
    }

    /**
     * Builds the filter for rows of dataSourceId that relate to the item whose values are in data.
     * The key fields cross over: a parent-side query filters its parent id field by the item's
     * child id value, and a child-side query does the reverse. Only ONE_TO_MANY and MANY_TO_MANY
     * have cases, so any other type yields null. A key missing from data throws
     * NullPointerException on toString.
     */
    public static QueryParams getWereClause(Relationship relationship, int dataSourceId, Map<String, SValue> data)
    {
        QueryParams result = null;
        boolean isParent = relationship.getParentDataSourceId() == dataSourceId;
        Relationship.Type type = relationship.getType();
        switch (type) {
            case ONE_TO_MANY:
                OneToManyQueryParams params = new OneToManyQueryParams();
                if (isParent) {
                    params.setRelationIdField(relationship.getParentIdField());
                    params.setRelationIdValue(data.get(relationship.getChildIdField()).toString());
                } else {
                    params.setRelationIdField(relationship.getChildIdField());
                    params.setRelationIdValue(data.get(relationship.getParentIdField()).toString());
                }
                result = params;
                break;
            case MANY_TO_MANY:
                int junctionTable = relationship.getJunctionTableId();
                String selectId = relationship.getParentIdField();
                String junctionSelect = JUNCTION_CURRENT_ID;
                String junctionWhere = JUNCTION_RELATION_ID;
                // The ternary reads the child key only on the parent side, so a child-side call
                // needs no child id field in data.
                String value = isParent ? data.get(relationship.getChildIdField()).toString() : null;
                // Child side, example with parent id field p and child id field c: selects by c,
                // reads relatedId, and filters junction rows on currentId against data[p].
                if (!isParent) {
                    selectId = relationship.getChildIdField();
                    junctionSelect = JUNCTION_RELATION_ID;
                    junctionWhere = JUNCTION_CURRENT_ID;
                    value = data.get(relationship.getParentIdField()).toString();
                }
                ManyToManyQueryParams manyToManyParams = new ManyToManyQueryParams();
                manyToManyParams.setSelectId(selectId);
                manyToManyParams.setJunctionTable(junctionTable);
                manyToManyParams.setJunctionSelect(junctionSelect);
                manyToManyParams.setJunctionWhere(junctionWhere);
                manyToManyParams.setValue(value);
                manyToManyParams.setParent(isParent);
                result = manyToManyParams;
                break;
        }
        return result;
    }

    /**
     * Returns null when the query has no parent item, or no relationship links the parent's data
     * source to the queried one, so such a query carries no relationship filter.
     */
    public static QueryParams getWereClause(SelectDataQuery query)
    {
        QueryParams wereClause = null;
        DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();
        if (parentDataSourceItem != null) {
            // Searches only the queried data source's relationships for one whose parent is the
            // parent item's data source; identical ids give null.
            Relationship relation = getRelationshipForDataSources(query.getDataSourceId(),
                    parentDataSourceItem.getDataSourceId());
            if (relation != null) {
                wereClause = getWereClause(relation, query.getDataSourceId(), query.getParentDataSourceItem().getValues());
            }
        }
        return wereClause;
    }


    public static ArrayList<Relationship> getRelationsForDataSource(DataSource dataSource,
            Integer subDataSourceId)
            throws IllegalStateException
    {

        ArrayList<Relationship> relationships = new ArrayList<Relationship>();
        // Null and 0 both collapse to 0, which makes checkChildsForRelationship test only the
        // active data source. A negative id passes through and is treated the same way.
        int subDataSourceIdOrZero = subDataSourceId == null || subDataSourceId == 0 ? 0 : subDataSourceId;

        // A null data source yields an empty list after the warning rather than an exception.
        if (dataSource != null)

        {
            ArrayList<Relationship> dsRelationships = dataSource.getRelationships();
            for (Relationship relationship : dsRelationships) {
                if (checkChildsForRelationship(relationship, dataSource.getId(), subDataSourceIdOrZero)) {
                    relationships.add(relationship);
                }
            }
        }
        else
        {
            Log.w(TAG, "Datasource is null");
        }

        if (subDataSourceId != null && relationships.size() > 1) {
        }

        return relationships;
    }

    /**
     * Returns the first relationship, in the queried data source's list order, whose parent data
     * source is parentDataSourceId. Relationships in which that source is the child are not
     * matched.
     */
    public static Relationship getRelationshipForDataSources(int dataSourceId, int parentDataSourceId)
    {
        if (dataSourceId == parentDataSourceId) {
            return null;
        } else {
            Config config = SnappiiApplication.getConfig();
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);
            Relationship result = null;
            ArrayList<Relationship> relationships = dataSource.getRelationships();
            for (Relationship relation : relationships) {
                int parentDataSourceIdForRelation = relation.getParentDataSourceId();
                if (parentDataSource.getId() == parentDataSourceIdForRelation) {
                    result = relation;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Only ONE_TO_MANY and MANY_TO_MANY can match. With a positive subDataSourceId the
     * relationship must touch both ids: parent 3 and child 7 match active 3 with sub 7, but not
     * with sub 5. Otherwise touching the active id on either side is enough.
     */
    public static boolean checkChildsForRelationship(Relationship relationship,
            int activeDataSourceId,
            int subDataSourceId)
    {
        boolean result = false;
        Relationship.Type type = relationship.getType();
        if (Relationship.Type.ONE_TO_MANY == type || Relationship.Type.MANY_TO_MANY == type) {
            int parentDataSourceId = relationship.getParentDataSourceId();
            int childDataSourceId = relationship.getChildDataSourceId();
            if (subDataSourceId > 0) {
                if ((parentDataSourceId != activeDataSourceId && childDataSourceId != activeDataSourceId)
                        || (parentDataSourceId != subDataSourceId && childDataSourceId != subDataSourceId)) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                if (parentDataSourceId != activeDataSourceId && childDataSourceId != activeDataSourceId) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    public static OneToManyQueryParams convertMTMToOTMParams(ManyToManyQueryParams params)
    {
        OneToManyQueryParams queryParams = new OneToManyQueryParams();
        // The junction column that the many-to-many filter compares becomes the one-to-many
        // relation field, so the result selects junction rows whose junctionWhere column equals
        // the value.
        queryParams.setRelationIdField(params.getJunctionWhere());
        queryParams.setRelationIdValue(params.getValue());
        return queryParams;
    }

    /**
     * Returns the filter value carried by either parameter kind; any other kind, or null, gives an
     * empty string.
     */
    public static String qetParentKeyFromQueryParams(QueryParams queryParams)
    {
        String result = "";
        if (queryParams instanceof ManyToManyQueryParams) {
            result = ((ManyToManyQueryParams) queryParams).getValue();
        } else if (queryParams instanceof OneToManyQueryParams) {
            result = ((OneToManyQueryParams) queryParams).getRelationIdValue();
        }
        return result;
    }

    /**
     * Null itemData, a type other than the two handled, or an absent field gives null. One-to-many
     * reads the parent id field, and many-to-many reads the field of the side that dataSourceId is
     * on.
     */
    public static String qetParentKeyFromItemData(Map<String, String> itemData,
            Relationship relationship,
            int dataSourceId)
    {
        String result = null;
        if (itemData != null) {
            Relationship.Type type = relationship.getType();
            if (type == Relationship.Type.ONE_TO_MANY) {
                result = itemData.get(relationship.getParentIdField());
            } else if (type == Relationship.Type.MANY_TO_MANY) {
                if (relationship.isChild(dataSourceId)) {
                    result = itemData.get(relationship.getChildIdField());
                } else {
                    result = itemData.get(relationship.getParentIdField());
                }
            }
        }
        return result;
    }

    // Fills in the relation key fields of the data item for every relationship of the data source
    public static void generateRelationKeyValue(DataSource ds, Map dataItem, String parentKey)
    {

        ArrayList<Relationship> relationships = ds.getRelationships();
        for (Relationship relationship : relationships) {
            int datasourceId = ds.getId();
            int childDataSourceId = relationship.getChildDataSourceId();
            int parentDataSourceId = relationship.getParentDataSourceId();
            String childIdField = relationship.getChildIdField();
            String parentIdField = relationship.getParentIdField();
            Relationship.Type relationshipType = relationship.getType();
            // A self-relationship, with this source as both child and parent, takes only this
            // child branch.
            if (childDataSourceId == datasourceId) {
                Object childIdValue = dataItem.get(childIdField);
                // Many-to-many children keep any existing key and get a GUID only when it is
                // missing; parentKey is not used.
                if (relationshipType.equals(Relationship.Type.MANY_TO_MANY)) {
                    if (childIdValue == null) {
                        dataItem.put(childIdField, Utils.Guid());
                    }
                } else if (StringUtils.isNotBlank(parentKey)) {
                    dataItem.put(childIdField, parentKey);
                } else {
                    if (childIdValue == null) {
                        dataItem.put(childIdField, Utils.Guid());
                    }
                }
            } else if (parentDataSourceId == datasourceId) {
                Object parentIdValue = dataItem.get(parentIdField);
                if (relationshipType.equals(Relationship.Type.ONE_TO_ONE)) {
                    // Example: child data source 7 with child id field ownerId gives the key
                    // 7.ownerId, so the parent and its child share one key value in the same map.
                    String childFieldKey = childDataSourceId + "." + childIdField;
                    if (parentIdValue == null) {
                        String oneToOneGuid = Utils.Guid();
                        dataItem.put(parentIdField, oneToOneGuid);
                        dataItem.put(childFieldKey, oneToOneGuid);
                    } else {
                        dataItem.put(childFieldKey, parentIdValue);
                    }

                } else {
                    // Other parent-side types only need the parent's own key, and any value
                    // already present is kept.
                    if (parentIdValue == null) {
                        dataItem.put(parentIdField, Utils.Guid());
                    }
                }
            }
        }

    }
}
