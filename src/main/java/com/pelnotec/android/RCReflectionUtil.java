/*
 * Uses Java reflection to move values between string form and the public fields of a
 * PelnoTecObject. setObjectField asks getFieldType for the field's declared type, matches its text
 * against the constants below, parses the string into that type and hands it to the matching
 * setField overload. getFieldValue goes the other way through toString. Fields are found with
 * Class.getField, which also finds public fields inherited from superclasses.
 */
package com.pelnotec.android;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Reads and writes public fields of PelnoTecObject subclasses by name. Incoming String values are
 * converted to the field's declared type.
 */
@Deprecated
class RCReflectionUtil {
    /**
     * These match Class.toString output: primitives print a bare name such as "int", while
     * reference types print "class " followed by the fully qualified name.
     */
    private static final String STRING_FIELD_TYPE = "class java.lang.String";
    private static final String INT_FIELD_TYPE = "int";
    private static final String FLOAT_FIELD_TYPE = "float";
    private static final String LONG_FIELD_TYPE = "long";
    private static final String DOUBLE_FIELD_TYPE = "double";
    private static final String BYTE_FIELD_TYPE = "byte";
    private static final String BOOL_FIELD_TYPE = "boolean";
    private static final String CHAR_FIELD_TYPE = "char";
    private static final String SHORT_FIELD_TYPE = "short";

    /**
     * Returns the names of public fields, inherited ones included, in whatever order reflection
     * reports them, or null when the object is null.
     */
    public static ArrayList<String> getFieldList(PelnoTecObject rcObj) {
	if(rcObj == null)
	    return null;

	Class<?> c = rcObj.getClass();
	Field[] fields = c.getFields();

	ArrayList<String> fieldList = new ArrayList<String>();
	for (Field f : fields) {
	    if (Modifier.isPublic(f.getModifiers())) {
		fieldList.add(f.getName());
	    }
	}
	return fieldList;
    }

    /**
     * Returns the type text, e.g. "int" or "class java.lang.String", and throws
     * NoSuchFieldException when no public field has that name.
     */
    public static String getFieldType(PelnoTecObject rcObj, String field)
	    throws NoSuchFieldException {
	if(rcObj == null)
	    return null;

	Class<?> c = rcObj.getClass();
	Field f = c.getField(field);
	String type = f.getType().toString();
	return type;
    }

    /**
     * Field types missing from the chain below, such as boxed Integer or arrays, fall through
     * every branch, so the field is left unchanged and nothing is thrown.
     */
    public static void setObjectField(PelnoTecObject rcObj, String field,
	    String value) throws IllegalArgumentException,
	    IllegalAccessException, NoSuchFieldException {

	// With a null object getFieldType returns null, so the equals calls below throw
	// NullPointerException.
	String fieldType = getFieldType(rcObj, field);

	//
	// STRING
	//
	if (fieldType.equals(STRING_FIELD_TYPE)) {
	    setField(rcObj, field, value);
	}
	//
	// INT
	//
	else if (fieldType.equals(INT_FIELD_TYPE)) {
	    // Text that does not parse, e.g. "12a", throws NumberFormatException before the field is
	    // touched; the other numeric branches behave the same way.
	    setField(rcObj, field, Integer.parseInt(value));
	}
	//
	// FLOAT
	//
	else if (fieldType.equals(FLOAT_FIELD_TYPE)) {
	    setField(rcObj, field, Float.parseFloat(value));
	}
	//
	// LONG
	//
	else if (fieldType.equals(LONG_FIELD_TYPE)) {
	    setField(rcObj, field, Long.parseLong(value));
	}
	//
	// DOUBLE
	//
	else if (fieldType.equals(DOUBLE_FIELD_TYPE)) {
	    setField(rcObj, field, Double.parseDouble(value));
	}
	//
	// BYTE
	//
	else if (fieldType.equals(BYTE_FIELD_TYPE)) {
	    setField(rcObj, field, Byte.parseByte(value));
	}
	//
	// BOOLEAN
	//
	else if (fieldType.equals(BOOL_FIELD_TYPE)) {
	    // parseBoolean does not throw: "TRUE" gives true, and any other text, "1" included, gives
	    // false.
	    setField(rcObj, field, Boolean.parseBoolean(value));
	}
	//
	// CHAR
	//
	else if (fieldType.equals(CHAR_FIELD_TYPE)) {
	    // Only the first character is kept, so "yes" stores 'y'; an empty string throws
	    // StringIndexOutOfBoundsException.
	    setField(rcObj, field, value.charAt(0));
	}
	//
	// SHORT
	//
	else if (fieldType.equals(SHORT_FIELD_TYPE)) {
	    setField(rcObj, field, Short.parseShort(value));
	}
    }

    /**
     * Unlike getFieldType, an unknown field name is printed and yields null instead of throwing. A
     * field holding null throws NullPointerException at the toString call.
     */
    public static String getFieldValue(PelnoTecObject rcObj, String field)
	    throws IllegalArgumentException, IllegalAccessException {
	if(rcObj == null){
	    System.out.println("FIELD: object is null");
	    return null;
	}

	try {
	    Class<?> c = rcObj.getClass();
	    Field f = c.getField(field);
	    String fieldVal = f.get(rcObj).toString();
	    return fieldVal;
	} catch(NoSuchFieldException e){
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Each overload resolves the field again by name and uses the typed Field setter, which
     * applies widening, so setInt works on a long field but fails on a byte field with
     * IllegalArgumentException.
     */
    public static void setField(PelnoTecObject rcObj, String field, boolean value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {

	Class<?> c = rcObj.getClass();
	c.getField(field).setBoolean(rcObj, value);
    }

    public static void setField(PelnoTecObject rcObj, String field, byte value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).setByte(rcObj, value);
    }

    public static void setField(PelnoTecObject rcObj, String field, char value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).setChar(rcObj, value);
    }

    public static void setField(PelnoTecObject rcObj, String field, double value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).setDouble(rcObj, value);
    }

    public static void setField(PelnoTecObject rcObj, String field, float value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).setFloat(rcObj, value);
    }

    public static void setField(PelnoTecObject rcObj, String field, int value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).setInt(rcObj, value);
    }

    public static void setField(PelnoTecObject rcObj, String field, long value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).setLong(rcObj, value);
    }

    public static void setField(PelnoTecObject rcObj, String field, short value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).setShort(rcObj, value);
    }

    /**
     * Field.set with a String value on a field of an incompatible type throws
     * IllegalArgumentException.
     */
    public static void setField(PelnoTecObject rcObj, String field, String value)
	    throws IllegalArgumentException, IllegalAccessException,
	    NoSuchFieldException {
	Class<?> c = rcObj.getClass();
	c.getField(field).set(rcObj, value);
    }
}
