package com.velritor.smartframe.mobile.view.sortlistview;

import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * The area list from Areas/GetAllArea; the areas are kept in the global database.
 */
public class CityModel {

    /** all digits */
    private String cacheTime;
    /**
     * The areas of all levels in one flat list, linked by parentID.
     */
    private List<AreaModel> dataList;

    public String getCacheTime() {
        return cacheTime;
    }

    public List<AreaModel> getDataList() {
        return dataList;
    }

    /**
     * A province (parentID 0), a city (parentID = its province) or a district (= its city),
     * stored under the server's id.
     */
    @Table(name = "AreaModel")
    public static class AreaModel {
        /**
         * The id is stored as given by the server rather than generated by the database.
         */
        @NoAutoIncrement
        private int id;
        private String areaName;
        /**
         * 0 marks a province; otherwise the id of the enclosing area.
         */
        private int parentID;

        public int getId() {
            return id;
        }

        public String getAreaName() {
            return areaName;
        }

        /** the wheels show toString() */
        @Override
        public String toString() {
            return areaName;
        }
    }
}
