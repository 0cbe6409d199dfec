/*
 * Declares one permission-name string constant, grouped under a nested class named permission.
 */
package com.fentalia.meikangpatient;

public final class Manifest {
    public static final class permission {
        public static final String meikangpatient="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.fentalia.meikangpatient";
    }
}
