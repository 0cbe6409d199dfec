package com.fentalia.meikangpatient.model;

import com.fentalia.meikangpatient.bean.HospitalInfos;

import java.util.HashMap;
import java.util.Map;

public class HospitalSingleton {
    //声明一个私有的构造函数，只能通过内部类来初始化
    private HospitalSingleton() {
    }

    //返回HospitalSingleton唯一实例的方法
    public static final HospitalSingleton getInstance() {
        //返回Singleton的唯一实例   
        return SingletonHolder.INSTANCE;
    }

    //声明一个内部类，用于存放Singleton实例   
    private static class SingletonHolder {
        //声明HospitalSingleton的一个实例INSTANCE
        private static final HospitalSingleton INSTANCE = new HospitalSingleton();
    }

    /**
     * getMap returns this live map, not a copy, so a change made by one caller is seen by every
     * other caller.
     */
    private Map<String, HospitalInfos> map = new HashMap<>();

    public Map<String, HospitalInfos> getMap() {
        return map;
    }
}
