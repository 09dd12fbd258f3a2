/*
 * Defines four public static strings used as notification keys, each holding its own field name as
 * its value.
 */
package com.ixleno.gra.app;

public class Notification {
    public static String kNotificationNetworkChanged = "kNotificationNetworkChanged";
    public static String kNotificationFilterChanged = "kNotificationFilterChanged";
    public static String kNotificationReloadPromotions = "kNotificationReloadPromotions";
    public static String kNotificationReloadPromotionsData = "kNotificationReloadPromotionsData";
}
