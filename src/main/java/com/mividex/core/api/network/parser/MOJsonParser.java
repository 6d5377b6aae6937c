package com.mividex.core.api.network.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.api.utils.Log;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Generic json parser
 * 
 * @param <T>
 */

public class MOJsonParser<T> {

	private static final String TAG = MOJsonParser.class.getSimpleName();
	/**
	 * Exactly one of typeParameterClass and typeReference is set, depending on the constructor
	 * used; the other stays null.
	 */
	private final Class<T> typeParameterClass;
	private final TypeReference typeReference;

	/**
	 * Public constructor for generic object and list parsing.
	 *
	 * @param typeParameterClass
	 *            The class type of the object to convert
	 */
	public MOJsonParser(Class<T> typeParameterClass) {
		this.typeParameterClass = typeParameterClass;
		this.typeReference = null;
	}

	/**
	 * Public constructor for complex list parsing.
	 *
	 * @param typeReference
	 *            The type reference of the list to convert
	 */
	public MOJsonParser(TypeReference typeReference) {
		// Use this form when the element type is itself generic, since a Class cannot carry type
		// arguments; the parseJsonList methods then read through this reference.
		this.typeReference = typeReference;
		this.typeParameterClass = null;
	}

	/**
	 * Public function to parse json into the desired object.
	 *
	 * @param mStream
	 *            <p>
	 *            The input stream of the json response
	 * @return The parsed object
	 */
	public T parseJson(InputStream mStream) {
		// Any failure, whether I/O or mapping, is only logged and yields null, so callers must
		// check for null rather than catch.
		T entity = null;
		try {
			entity = JsonParserHelper.getObjectMapper().readValue(mStream, typeParameterClass);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return entity;
	}

	/**
	 * Public function to parse json into the desired object.
	 *
	 * @param mString
	 *            <p>
	 *            Json String
	 * @return The parsed object
	 */
	public T parseJson(String mString) {
		T entity = null;
		try {
			entity = JsonParserHelper.getObjectMapper().readValue(mString, typeParameterClass);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return entity;
	}

	/**
	 * Public function to parse json into the desired generic list.
	 *
	 * @param mStream
	 *            <p>
	 *            The input stream of the json array response
	 * @return The generated {@link List} of objects.
	 */
	public List<T> parseJsonList(InputStream mStream) {
		List<T> list = null;
		// Without a type reference, the list type is built from the element class instead.
		if (typeReference == null) {
			list = parseJsonListOLD(mStream);
		} else {
			try {
				// Raw cast: the element type is whatever the reference declares and is not checked
				// against T here.
				list = (List) JsonParserHelper.getObjectMapper().readValue(mStream, typeReference);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Public function to parse json into the desired generic list.
	 *
	 * @param mStream
	 *            <p>
	 *            The input stream of the json array response
	 * @return The generated {@link List} of objects.
	 */
	@Deprecated
	public List<T> parseJsonListOLD(InputStream mStream) {
		List<T> entity = null;
		try {
			// Builds a List type with typeParameterClass as element, so Jackson maps each array
			// entry to T instead of a generic map.
			entity = JsonParserHelper.getObjectMapper().readValue(mStream,
																															TypeFactory.defaultInstance()
																																	.constructCollectionType(List.class,
																																													 typeParameterClass));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return entity;
	}

	/**
	 * Public function to parse json into the desired generic list.
	 *
	 * @param file
	 *            <p>
	 *            The input file of the json array response
	 * @return The generated {@link List} of objects.
	 */
	public List<T> parseJsonList(File file) {
		List<T> list = null;
		if (typeReference == null) {
			list = parseJsonListOld(file);
		} else {
			try {
				list = (List) JsonParserHelper.getObjectMapper().readValue(file, typeReference);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Public function to parse json into the desired generic list.
	 *
	 * @param response
	 *            <p>
	 *            The input String of the json array response
	 * @return The generated {@link List} of objects.
	 */
	public List<T> parseJsonList(String response) {
		List<T> list = null;
		if (typeReference == null) {
			list = parseJsonListOld(response);
		} else {
			try {
				list = (List) JsonParserHelper.getObjectMapper().readValue(response, typeReference);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Public function to parse json into the desired generic list.
	 *
	 * @param file
	 *            <p>
	 *            The input file of the json array response
	 * @return The generated {@link List} of objects.
	 */
	@Deprecated
	public List<T> parseJsonListOld(File file) {
		List<T> entity = null;
		try {
			entity = JsonParserHelper.getObjectMapper().readValue(file,
																											 TypeFactory.defaultInstance()
																													 .constructCollectionType(List.class,
																																										typeParameterClass));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return entity;
	}

	/**
	 * Public function to parse json into the desired generic list.
	 *
	 * @param mString
	 *            <p>
	 *            The input String of the json array response
	 * @return The generated {@link List} of objects.
	 */
	@Deprecated
	public List<T> parseJsonListOld(String mString) {
		List<T> entity = null;
		try {
			entity = JsonParserHelper.getObjectMapper().readValue(mString,
																											 TypeFactory.defaultInstance()
																													 .constructCollectionType(List.class,
																																										typeParameterClass));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return entity;
	}

	/**
	 * Public function to parse object to json string representation.
	 *
	 * @param object
	 *            Object to convert
	 * @return The json string representation
	 */
	public static String parseObjectTOJson(Object object) {
		// Returns an empty string, not null, when serialisation fails; only
		// JsonProcessingException is caught, so runtime exceptions still propagate.
		String entity = "";
		try {
			entity = JsonParserHelper.getObjectMapper().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return entity;
	}
}
