/*
 * Uses reflection to build name-to-int lookup tables from the public static fields of an R class's
 * nested classes, with separate tables for ids, strings, colors, animations, drawables and
 * layouts. createInstance loads <package>.R once and keeps a single shared instance. getInstance
 * returns that instance, or null until createInstance has succeeded. Each getter returns the int
 * stored under a field name.
 */
package com.valdetec.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up resource ids of an R class by name.
 */
public class RManager {

    private Map<String, Integer> ids;
    private Map<String, Integer> strings;
    private Map<String, Integer> colors;
    private Map<String, Integer> anims;
    private Map<String, Integer> drawables;
    private Map<String, Integer> layouts;

    public RManager(Class<?> aClass) {
        try {
            // getClasses returns the public member classes. Each one is matched by name to one
            // table, and a class that matches none is ignored.
            for (Class<?> inner : aClass.getClasses()) {
                if (inner.getName().contains("R$id")) {
                    ids = mapClass(inner);
                } else if (inner.getName().contains("R$string")) {
                    strings = mapClass(inner);
                } else if (inner.getName().contains("R$color")) {
                    colors = mapClass(inner);
                } else if (inner.getName().endsWith("R$anim")) {
                    anims = mapClass(inner);
                } else if (inner.getName().contains("R$drawable")) {
                    drawables = mapClass(inner);
                } else if (inner.getName().contains("R$layout")) {
                    layouts = mapClass(inner);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private static Map<String, Integer> mapClass(Class<?> c) {
        Map<String, Integer> returnMap = new HashMap<String, Integer>();

        Field[] fields = c.getFields();

        for (Field field : fields) {
            try {
                // getInt(null) reads the static field's int value. A field whose type cannot widen
                // to int raises IllegalArgumentException and is left out, while the other entries
                // are kept.
                returnMap.put(field.getName(), field.getInt(null));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return returnMap;
    }

    /**
     * A name missing from the table, or a table that was never filled because its nested class was
     * absent, makes the Integer unboxing throw NullPointerException; the same holds for every
     * getter below.
     */
    public int getId(String name) {
        return ids.get(name);
    }


    public int getString(String name) {
        return strings.get(name);
    }

    public int getColor(String name) {
        return colors.get(name);
    }

    public int getLayout(String name) {
        return layouts.get(name);
    }

    public int getAnim(String name) {
        return anims.get(name);
    }

    public int getDrawable(String name) {
        return drawables.get(name);
    }

    private static RManager instance;

    /**
     * The method is synchronized so that concurrent first calls build only one instance. Once an
     * instance exists, later calls do nothing, even with a different package name. If the class is
     * not found, instance stays null and a later call can try again.
     */
    public synchronized static void createInstance(String packageName) {
        if (instance == null) {
            try {
                //force classloading
                instance = new RManager(RManager.class.getClassLoader().loadClass(packageName + ".R"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static RManager getInstance() {
        return instance;
    }

}
