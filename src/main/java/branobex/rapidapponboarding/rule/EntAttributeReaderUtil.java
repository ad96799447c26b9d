package branobex.rapidapponboarding.rule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Identity;
import branobex.object.BranoBexObject;
import branobex.rapidapponboarding.logger.EntLogEnablement;

/*
 * The EntAttributeReaderUtil is a class to retrieve the properties(if exist in object e.g. identity.getEmail())
 * or extended attributes(values with key Name inside the attribute Map) of an object(such as Application/Identity..). 
 * 
 * This can also be used to concatenate the values of multiple properties or extended attributes. 
 * Note: The delimiter used for concatenation, will be added at end of each value.
 */


public class EntAttributeReaderUtil 
{
	/**
	 * All methods here share the "rapidapponboarding.rules" log category.
	 */
	private static Log attributeReaderLogger = LogFactory.getLog("rapidapponboarding.rules");
	
	
	/**
	 * Names are split on commas but not trimmed. For example, "email, name" gives " name", whose
	 * getter "get name" is never found, so that value is skipped.
	 */
	public static String getPropertiesForIdentity(String props, Identity id, String delimiter) throws Exception {
		String[]	propNames	= props.split(",");
		return getObjectData(Arrays.asList(propNames), id, true, delimiter);
	}
	
	public static String getExtendedAttributeValuesForIdentity(String extAttrs, BranoBexObject object, String delimiter)throws Exception{
		String[]	attrNames = extAttrs.split(",");
		return getObjectData(Arrays.asList(attrNames), object, false, delimiter);
	}
		
	
	/**
	 * 
	 * @param attrList The list of property or attribute names whose values have to be taken from the object. Empty names are skipped for properties.
	 * 
	 * @param spObject the BranoBexObject, the object from which we are fetching the attribute values.
	 * @param isProperty. If this is true, then we call the property methods of BranoBexObject like getEmail, getFirstname etc. else we will call getAttribute with the name. 
	 * e.g. If you want to call spObject.getAttribute('City'), then set isProperty to false.
	 * @param delimiter appended after each value found.
	 * @return String, The concatenated values of attributes from BranoBexObject separated by delimiter.
	 */
	public static String getObjectData(List<String> attrList, BranoBexObject spObject, boolean isProperty, String delimiter) throws Exception{
		// Used only to label debug lines.
		String thisMethodName = "getObjectData(java.lang.List<String>, branobex.object.BranoBexObject, boolean, java.lang.String)";
		EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"Entering " + thisMethodName);		
		// An empty list returns "" without touching spObject.
		if (attrList.size()<=0 && attrList.isEmpty()){
			return "";
		}
		Iterator<String> attrListItr = attrList.iterator();
		String nameMethod;
		String retString = "";
		String attrVal; 
		String params; 
		
		while(attrListItr.hasNext()){
			if (isProperty){
				
				nameMethod = attrListItr.next();
				EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"before nameMethod " + nameMethod);
				// Empty names, as from "email,,name", are skipped. The substring(0, 1) below needs
				// at least one character.
				if(nameMethod.equals("")) {
				    continue;
				}
				// Only the first letter is upper-cased: "firstname" becomes "getFirstname".
				nameMethod = "get" + nameMethod.substring(0, 1).toUpperCase() + nameMethod.substring(1);
				EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"after nameMethod " + nameMethod);
				attrVal = invokeMethod(nameMethod, spObject);
				
				// boolean properties use an "is" getter
				if (attrVal == null){
					// Runs when the getter is missing or returned null. "getActive" becomes
					// "isActive". replaceFirst hits the prefix because the name always starts with
					// "get".
					nameMethod = nameMethod.replaceFirst("get", "is");
					attrVal = invokeMethod(nameMethod, spObject);
				}
				
				if (attrVal!= null){
					// The delimiter follows every value found, so "a" and "b" with "," give
					// "a,b,". Missing values add nothing.
					retString += attrVal + delimiter;
				}
			}
			else{
				nameMethod = "getAttribute";
				params = attrListItr.next();
				// Extended attribute names go through as given, empty ones included.
				attrVal = invokeMethod(nameMethod, spObject, params);
				if (attrVal != null){
					retString += attrVal + delimiter;
				}
			}
		}
		return retString;
	}
	
	/**
	 * 
	 * @param attr String - The name of a single property or attribute.
	 * @param spObject the BranoBexObject, the object from which we are fetching the attribute values.
	 * @param isProperty. If this is true, then we call the property methods of BranoBexObject like getEmail, getFirstname etc. else we will call getAttribute (getStringAttributeValue for an Application) with the name. 
	 * e.g. If you want to call spObject.getAttribute('City'), then set isProperty to false.
	 * @param delimiter appended after the value when not null.
	 * @return String, The value of the attribute from BranoBexObject, followed by the delimiter if given.
	 */
	public static String getObjectData(String attr, BranoBexObject spObject, boolean isProperty, String delimiter) throws Exception{
		String thisMethodName = "getObjectData(String, branobex.object.BranoBexObject, boolean, java.lang.String)";
		EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"Entering " + thisMethodName);
		String nameMethod;
		String retString = ""; 
		String attrVal; 
		
		if (isProperty && attr!=null){
				nameMethod = attr;
				EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"before nameMethod " + nameMethod);
				nameMethod = "get" + nameMethod.substring(0, 1).toUpperCase() + nameMethod.substring(1);
				EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"after nameMethod " + nameMethod);
				attrVal = invokeMethod(nameMethod, spObject);
				if (attrVal == null){
					nameMethod = nameMethod.replaceFirst("get", "is");
					attrVal = invokeMethod(nameMethod, spObject);
				}
				if (attrVal != null){
				    // With a null delimiter the value is returned bare, with nothing appended.
				    if(delimiter!=null){
					retString += attrVal + delimiter;
				    }else
				    {
					retString+=attrVal;
				    }
				}

		}else if(attr!=null){
				nameMethod ="";
				// An Application is read through getStringAttributeValue, and any other object
				// through getAttribute(String).
				if (spObject instanceof Application){
					nameMethod = "getStringAttributeValue";
				}
				else {
					nameMethod = "getAttribute";
				}
				attrVal = invokeMethod(nameMethod, spObject, attr);
				if (attrVal != null){
				    if(delimiter!=null) {
					retString += attrVal + delimiter;
				    }else {
					retString+=attrVal;
				    }
				 }
		}
		return retString;
	}
	
	
	/**
	 * This method is used to invoke a BranoBexObject method which does not have any parameters. (e.g. spObject.getName() instead of spObject.getAttribute("XYZ"). 
	 * The BranoBexObjects given method (represented by method variable) is invoked (by reflection) and the String value is returned.
	 * 
	 */
	private static String invokeMethod(String method, BranoBexObject object) throws Exception {
		String thisMethodName = "getObjectData(java.lang.String, branobex.object.BranoBexObject, java.lang.String";
		EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"Entering " + thisMethodName);
		
		String result = null;
		try {
			// getMethod finds only public methods, inherited ones included.
			Method methodToCall = (object).getClass().getMethod(method);
			EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"The method being called is " + methodToCall);
			// A null return makes toString throw NullPointerException, which is caught below. So a
			// null value and a missing method both give null.
			result = methodToCall.invoke(object).toString();
			EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,result);

		}
		catch (NoSuchMethodException | NullPointerException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// Reflection failures become null, so callers treat the value as absent. This covers a
			// null object and an exception thrown inside the called method.
			return null;
		} catch (SecurityException e) {
			// Only SecurityException propagates, wrapped in a checked Exception.
			throw new Exception(e.getMessage(), e);
		} finally {
			EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"Exiting " + thisMethodName);
		}
		return result;
	}

	/**
	 * This method is used to invoke a BranoBexObject method which have  parameters. (e.g. spObject.getAttribute("XYZ").
	 * The BranoBexObjects given method (represented by method variable) is invoked (by reflection) and the String value is returned.
	 * 
	 */
	private static String invokeMethod(String method, BranoBexObject object, String params) throws Exception {
		String thisMethodName = "getObjectData(java.lang.String, branobex.object.BranoBexObject, java.lang.String)";
		EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"Entering " + thisMethodName);
		
		String result = null;
		try {
			// Needs a public method of that name taking a single String.
			Method methodToCall = (object).getClass().getMethod(method, String.class);
			EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,methodToCall);
			EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,object + " - " + params);
			result = methodToCall.invoke(object, params).toString();
			EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,result);

		} catch (NoSuchMethodException | NullPointerException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException  e) {
			return null;
		} catch (SecurityException e) {
			throw new Exception(e.getMessage(), e);
		} finally {
			EntLogEnablement.isLogDebugEnabled(attributeReaderLogger,"Exiting " + thisMethodName);
		}
		return result;
	}

}
