package com.bririrex.app.sdk.bz.usermgr.model.traffic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Plate areas the violation service supports: ordinary cars per province prefix with the city
 * letters it covers, and new-energy cars per prefix.
 */
public class TrafficSupportArea implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<CommonCarBean> commonCar = new ArrayList<>();
    private ArrayList<NewCarBean> newCar = new ArrayList<>();

    public ArrayList<CommonCarBean> getCommonCar() {
        return commonCar;
    }

    public void setCommonCar(ArrayList<CommonCarBean> commonCar) {
        this.commonCar = commonCar;
    }

    public ArrayList<NewCarBean> getNewCar() {
        return newCar;
    }

    public void setNewCar(ArrayList<NewCarBean> newCar) {
        this.newCar = newCar;
    }

    public static class CommonCarBean implements Serializable {
        private static final long serialVersionUID = 1L;
        /** 1: every city letter of the prefix is supported */
        private int isAll;
        private String name;
        private String prefix;
        private List<String> citys = new ArrayList<>();

        public int getIsAll() {
            return isAll;
        }

        public void setIsAll(int isAll) {
            this.isAll = isAll;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public List<String> getCitys() {
            return citys;
        }

        public void setCitys(List<String> citys) {
            this.citys = citys;
        }
    }

    public static class NewCarBean implements Serializable {
        private static final long serialVersionUID = 1L;
        private int isAll;
        private String name;
        private String prefix;

        public void setIsAll(int isAll) {
            this.isAll = isAll;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }
    }
}
