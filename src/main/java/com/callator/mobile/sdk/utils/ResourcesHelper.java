/*
 * Each public method fixes the resource type, such as "layout" or "bool". It passes the name and
 * the app's own package to resolveIdentifier, which returns 0 when neither package has the
 * resource. A 0 result therefore means not found, and callers get that raw value.
 */
package com.callator.mobile.sdk.utils;

import android.content.Context;

/**
 * Looks up resource ids by name, first in the calling app's package, then in com.callator.sdkclient.
 */
public class ResourcesHelper {

    private static final String DEFAULT_PACKAGE = "com.callator.sdkclient";

    /**
     * Resolve id based on client resources then trying to resolve id based on default package
     * */
    private static int resolveIdentifier(Context context, String itemName, String itemType, String currentPackage) {
        int id = 0;
        id = context.getResources().getIdentifier(itemName, itemType, currentPackage);
        // getIdentifier returns 0 for a missing resource, and only then is the default package
        // tried. For example, getLayout(context, "main") looks up layout main in the app first and
        // in com.callator.sdkclient second.
        if (id <= 0) {
            id = context.getResources().getIdentifier(itemName, itemType, DEFAULT_PACKAGE);
        }
        // If the calling app's package is com.callator.sdkclient itself, a miss runs the same
        // lookup twice and still returns 0.
        return id;
    }

    public static int getId(Context context, String id_name) {
        return resolveIdentifier(context, id_name, "id", context.getPackageName());
    }

    public static int getLayout(Context context, String id_name) {
        return resolveIdentifier(context, id_name, "layout", context.getPackageName());
    }

    public static int getDrawable(Context context, String id_name) {
        return resolveIdentifier(context, id_name, "drawable", context.getPackageName());
    }
    
    public static int getRaw(Context context, String item_name) {
        return resolveIdentifier(context, item_name, "raw", context.getPackageName());
    }

    public static int getString(Context context, String resourceName) {
        return resolveIdentifier(context, resourceName, "string", context.getPackageName());
    }

    public static int getArray(Context context, String resourceName) {
        return resolveIdentifier(context, resourceName, "array", context.getPackageName());
    }

    public static int getBoolean(Context context, String resourceName){
        return resolveIdentifier(context, resourceName, "bool", context.getPackageName());
    }

    public static int getAnimation(Context context, String resourceName){
        return resolveIdentifier(context, resourceName, "anim", context.getPackageName());
    }

}
