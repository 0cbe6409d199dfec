/*
 * Carries only the nested DataBean, one signing record with an id, a real name and a state held as
 * a String.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 我的签约记录：data为签约列表（fastjson按DataBean解析）；state 0申请中、1已签约、2已取消、3已拒绝或解约
 */
public class MyDoctorInfo {

    public static class DataBean {
        private int id;
        private String realname;
        /**
         * State is text, not a number, so compare it with string values such as "1", not with
         * ints.
         */
        private String state;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getRealname() {
            return realname;
        }

        public void setRealname(String realname) {
            this.realname = realname;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }
}
