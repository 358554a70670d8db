package com.syvorio.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/*

 ------------------------------------------------------------------------------------------------
 XmlHelper - Helper routines for processing Xml Res Files
 ------------------------------------------------------------------------------------------------

*/
public class XmlHelper {
    /*

       ------------------------------------------------------------------------------------------------------
       Get a Resource Id for an XML Res attribute
       @param context - activity
       @param filename - for reporting bad resources / errors
       @param layoutXml - parser for Res XML File
       @param resourceType - the resource's type (e.g. drawable)
       @param attributeName - Xml attribute (with image name)
       @param mandatory - if true, exception thrown if resource not found
       @return resource Id (or 0 if the attribute is absent and not mandatory)
       ------------------------------------------------------------------------------------------------------
    */
    public static int getResourceId(Activity context, String filename, XmlResourceParser layoutXml, String resourceType, String attributeName, boolean mandatory) throws Exception {
        // Returns 0 only when the attribute is absent and not mandatory; a name present but
        // unresolvable always throws.
        int id = 0;
        String resourceName = layoutXml.getAttributeValue(null, attributeName);

        if (mandatory && resourceName == null) {
            // we are missing a mandatory resource
            throw new Exception("Missing or invalid attribute '" + attributeName + "' in File " + filename);
        }
        else if (resourceName != null) {
            // getIdentifier returns 0 for unknown names, which is why 0 is treated as failure.
            id = context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
            if (id == 0) {
                throw new Exception("Missing or invalid attribute '" + attributeName + "' in File " + filename);
            }
        }
        return id;
    }

    /*

     ------------------------------------------------------------------------------------------------------------------------------
     Split a comma separated resource name attribute (e.g. images name) from the resources xml
     and look up the id of each name
     @param context - activity
     @param fileName - for reporting bad resources / errors
     @param layoutXml - parser for Res XML File
     @param resourceType - the resource's type (e.g. drawable)
     @param attributeName - Xml attribute (with image name)
     @param mandatory - if true exception thrown if resource not found
     @return array of ids to the files requested as part of the resource name array (null if the attribute is absent)
     ------------------------------------------------------------------------------------------------------------------------------
    */
    public static int[] getResourceIdArray(Activity context, String fileName, XmlResourceParser layoutXml, String resourceType, String attributeName, boolean mandatory) throws Exception {

        int[] ids = null;
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        String resourceNames;

        resourceNames = layoutXml.getAttributeValue(null, attributeName);

        if (resourceNames != null) {
            // Splits on commas and trims the spaces around them; an empty attribute gives one
            // empty name, which fails lookup and throws.
            String[] resourcesArray = resourceNames.split("\\s*,\\s*");

            ids = new int[resourcesArray.length];
            for (int idx = 0; idx < resourcesArray.length; idx++) {
                if ((ids[idx] = resources.getIdentifier(resourcesArray[idx], resourceType, packageName)) == 0) {
                    throw new Exception("Invalid resource '" + resourcesArray[idx] + "' in attribute '" + attributeName + "' in File " + fileName);
                }
            }
        }
        // Mandatory is checked after parsing, so an invalid name throws its own message first;
        // absent attributes return null when not mandatory.
        if (mandatory) {
            if (ids == null || ids.length == 0) {
                throw new Exception("Missing or empty attribute '" + attributeName + "' in File " + fileName);
            }
        }
        return ids;
    }

}
