/*
 * Holds the application version string as one shared constant.
 */
package jaltanor.bit2100;

public class Version {
    public static final String ApplicationVersion = "2.10";
}
