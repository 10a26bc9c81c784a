package com.pb.spectrum.egm.cli.dbresource.util;

import com.google.gson.Gson;
import com.pb.spectrum.api.cli.RESTConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DatabaseCommandsUtil.
 */
public class DatabaseCommandsUtil
{

	/** The Constant logger. */
	private final static Logger logger = LoggerFactory.getLogger(DatabaseCommandsUtil.class);

	/** The validation service url. */
	static String VALIDATION_SERVICE_URL = "/managers/InternationalGeocoderGLOBALRuntime/getDataInfo";

	/** The product name. */
	private String productName = "";

	/** The module name. */
	private String moduleName = "";

	/**
	 * Sets the product and module name.
	 *
	 * @param name the product code
	 */
	public void setProductAndModuleName(final String name)
	{
		// A null or unrecognised code leaves productName and moduleName as they were: empty
		// strings at first, or the values set by an earlier call on this instance.
		if (name != null)
		{
			if (name.equalsIgnoreCase(EgmCLIConstants.STR_GLOBAL))
			{
				productName = EgmCLIConstants.STR_PRODUCT_GLOBAL;
				moduleName = EgmCLIConstants.STR_MODULE_GLOBAL;
			}
			else if (name.equalsIgnoreCase(EgmCLIConstants.STR_WORLD))
			{
				productName = EgmCLIConstants.STR_PRODUCT_WORLD;
				moduleName = EgmCLIConstants.STR_MODULE_WORLD;
			}
		}
	}

	/**
	 * Dictionary content validation.
	 *
	 * @param msg the msg
	 * @param msgFlag the msg flag
	 * @param content the content
	 * @param productCode the product code
	 * @return true, if a validation error was found
	 */
	public boolean dictionaryContentValidation(final StringBuffer msg, boolean msgFlag, final String content,
			final String productCode)
	{
		// Content of two characters or fewer, such as "[]", counts as empty. The message is added
		// but the returned flag is not changed.
		if (content != null && content.length() > 2)
		{
			try
			{
				JSONObject jsonObject = null;
				final JSONArray jsonArray = new JSONArray(content);

				for (int i = 0; i < jsonArray.length(); i++)
				{
					// Once a validation error is flagged, the remaining elements are skipped. A
					// JSONException, for example when an element is not an object, ends the scan
					// and is reported as a validation error.
					if (!msgFlag)
					{
						jsonObject = jsonArray.getJSONObject(i);
						msgFlag = validateJsonObject(msg, jsonObject, msgFlag, productCode);
					}
				}
			}
			catch (final JSONException e)
			{
				logger.debug("Error in JSON Content ", e);
				msg.append("Error in JSON content of input file: " + e.getMessage() + "\n");
				msgFlag = true;
			}

		}
		else
		{
			msg.append("Empty input file: Unable to add db resources");
		}

		return msgFlag;
	}

	/**
	 * Validate json object.
	 *
	 * @param msg the msg
	 * @param jsonObjectParam the json object param
	 * @param msgFlagParam the msg flag param
	 * @param productCode the product code
	 * @return true, if a validation error was found
	 */
	private boolean validateJsonObject(final StringBuffer msg, final JSONObject jsonObjectParam, boolean msgFlagParam,
			final String productCode)
	{
		// The flag can only go from false to true here, never back.
		boolean msgFlag = msgFlagParam;
		JSONObject jsonObject = jsonObjectParam;

		try
		{
			// Product and module are reset for each object. An unknown code keeps the names from a
			// previous call.
			setProductAndModuleName(productCode);

			// A missing or JSON-null key skips the check. The comparison is exact and
			// case-sensitive.
			if (!jsonObject.isNull(EgmCLIConstants.STR_PRODUCT))
			{
				final String product = jsonObject.getString(EgmCLIConstants.STR_PRODUCT);
				if (product != null && !product.equals(productName))
				{
					msg.append("Invalid product name for " + productName + " database resource: " + product + "\n");
					msgFlag = true;
				}
			}

			if (!jsonObject.isNull(EgmCLIConstants.STR_MODULE))
			{
				final String module = jsonObject.getString(EgmCLIConstants.STR_MODULE);
				if (module != null && !module.equals(moduleName))
				{
					msg.append("Invalid module for " + productName + " database resource: " + module + "\n");
					msgFlag = true;
				}
			}

			if (!jsonObject.isNull(EgmCLIConstants.STR_NAME))
			{
				final String dictName = jsonObject.getString(EgmCLIConstants.STR_NAME);
				// Only a name that is present but blank is flagged. An absent name passes.
				if (dictName != null && dictName.trim().length() == 0)
				{
					msg.append("Dictionary name is not provided in input file.\n");
					msgFlag = true;
				}
			}

			// A missing or non-object "properties" throws. The handler below keeps the errors
			// found so far and skips the remaining checks.
			jsonObject = jsonObject.getJSONObject(EgmCLIConstants.STR_PROPERTIES);

			// getNames gives null for an empty object. The loop then throws, and the Throwable
			// handler returns the flag as it stands.
			for (final String name : JSONObject.getNames(jsonObject))
			{
				logger.debug("Names are-->" + name);
				// This is a substring match, so any key containing COUNTRY_CODE is checked,
				// whatever its prefix or suffix.
				if (name.contains("COUNTRY_CODE"))
				{
					final String countryCode = jsonObject.getString(name);

					if (countryCode != null && countryCode.trim().length() == 0)
					{
						msg.append("Country code is not provided in input file.\n");
						msgFlag = true;
					}

				}

				// Matches keys such as XX_DICTIONARY_PATH1 but excludes XX_DICTIONARY_PATH_NAME1.
				// The value is only read, and no error is raised for it.
				if (name.contains("DICTIONARY_PATH") && !name.contains("DICTIONARY_PATH_"))
				{
					jsonObject.getString(name);

					logger.debug("Path-->" + name);
				}
				if (name.contains("DICTIONARY_PATH_NAME"))
				{
					final String dictPathName = jsonObject.getString(name);

					if (dictPathName != null && dictPathName.trim().length() == 0)
					{
						msg.append("Dictionary path name is not provided in input file.\n");
						msgFlag = true;
					}

				}
			}
		}
		catch (final JSONException e)
		{
			logger.debug("Error in JSON Content ", e);
		}
		catch (final Throwable e)
		{
			logger.debug("Error in validating dictionary JSON file", e);
		}
		return msgFlag;
	}

	/**
	 * Creates the single dict global json file.
	 *
	 * @param productCode the product code
	 * @return the JSON array
	 */
	public JSONArray createSingleDictGlobalJSONFile(final String productCode)
	{
		// Null is returned if building the template fails.
		JSONArray jsonArray = null;

		try
		{
			setProductAndModuleName(productCode);

			logger.debug(productName);
			logger.debug(moduleName);

			final Map<String, Object> jsonOrderedMap = new LinkedHashMap<String, Object>();
			jsonOrderedMap.put(EgmCLIConstants.STR_PRODUCT, productName);
			jsonOrderedMap.put(EgmCLIConstants.STR_MODULE, moduleName);
			// The $$...$$ values are placeholders to be replaced before the file is used as input.
			jsonOrderedMap.put(EgmCLIConstants.STR_NAME, "$$DATABASE_NAME$$");
			// 4 is the same default that cleanConfiguration applies when maxActive is 0.
			jsonOrderedMap.put(EgmCLIConstants.STR_MAX_ACTIVE, 4);

			final JSONObject orderedJson = new JSONObject(jsonOrderedMap);

			final Map<String, Object> properties = new LinkedHashMap<String, Object>();
			properties.put("COUNTRY_CODE1", "$$COUNTRY_CODE1$$");
			// The country placeholder prefixes the path and name keys, matching the lookup in
			// validateGlobalModel. With COUNTRY_CODE1 = "XX", that lookup reads
			// XX_DICTIONARY_PATH1 and XX_DICTIONARY_PATH_NAME1.
			properties.put("$$COUNTRY_CODE1$$_DICTIONARY_PATH1", "$$DICTIONARY_PATH1$$");
			properties.put("COUNTRY_COUNT", "1");
			properties.put("$$COUNTRY_CODE1$$_DICTIONARY_PATH_NAME1", "$$DICTIONARY_PATH_NAME1$$");

			orderedJson.put("properties", properties);

			jsonArray = new JSONArray(Arrays.asList(orderedJson));
		}
		catch (final Exception e)
		{
			logger.debug("Error in creating createSingleDictGlobalJSONFile ", e);
		}

		return jsonArray;

	}

	/**
	 * Creates the double dict global json file.
	 *
	 * @param productCode the product code
	 * @return the JSON array
	 */
	public JSONArray createDoubleDictGlobalJSONFile(final String productCode)
	{
		JSONArray jsonArray = null;

		try
		{
			setProductAndModuleName(productCode);

			final Map<String, Object> jsonOrderedMap = new LinkedHashMap<String, Object>();
			jsonOrderedMap.put(EgmCLIConstants.STR_PRODUCT, productName);
			jsonOrderedMap.put(EgmCLIConstants.STR_MODULE, moduleName);
			jsonOrderedMap.put(EgmCLIConstants.STR_NAME, "$$DATABASE_NAME$$");
			jsonOrderedMap.put(EgmCLIConstants.STR_MAX_ACTIVE, 4);

			final JSONObject orderedJson = new JSONObject(jsonOrderedMap);

			final Map<String, Object> properties = new LinkedHashMap<String, Object>();
			properties.put("COUNTRY_CODE1", "$$COUNTRY_CODE1$$");
			properties.put("$$COUNTRY_CODE1$$_DICTIONARY_PATH1", "$$DICTIONARY_PATH1$$");
			properties.put("$$COUNTRY_CODE1$$_DICTIONARY_PATH2", "$$DICTIONARY_PATH2$$");

			properties.put("COUNTRY_COUNT", "1");

			properties.put("$$COUNTRY_CODE1$$_DICTIONARY_PATH_NAME1", "$$DICTIONARY_PATH_NAME1$$");
			properties.put("$$COUNTRY_CODE1$$_DICTIONARY_PATH_NAME2", "$$DICTIONARY_PATH_NAME2$$");

			orderedJson.put("properties", properties);

			jsonArray = new JSONArray(Arrays.asList(orderedJson));
		}
		catch (final Exception e)
		{
			logger.debug("Error in creating createDoubleDictGlobalJSONFile ", e);
		}

		return jsonArray;

	}

	/**
	 * Creates the single dict json file.
	 *
	 * @param productCode the product code
	 * @return the JSON array
	 */
	public JSONArray createSingleDictJSONFile(final String productCode)
	{
		JSONArray jsonArray = null;

		try
		{
			setProductAndModuleName(productCode);

			final Map<String, Object> jsonOrderedMap = new LinkedHashMap<String, Object>();
			jsonOrderedMap.put(EgmCLIConstants.STR_PRODUCT, productName);
			jsonOrderedMap.put(EgmCLIConstants.STR_MODULE, moduleName);
			jsonOrderedMap.put(EgmCLIConstants.STR_NAME, "$$DATABASE_NAME$$");
			jsonOrderedMap.put(EgmCLIConstants.STR_MAX_ACTIVE, 4);

			final JSONObject orderedJson = new JSONObject(jsonOrderedMap);

			final Map<String, Object> properties = new LinkedHashMap<String, Object>();
			properties.put("DICTIONARY_PATH1", "$$DICTIONARY_PATH1$$");
			properties.put("BASE_DB_PATH", "$$DICTIONARY_PATH1$$");
			properties.put("DICTIONARY_COUNT", "1");
			properties.put("DICTIONARY_PATH_NAME1", "$$DICTIONARY_NAME1$$");

			orderedJson.put("properties", properties);

			jsonArray = new JSONArray(Arrays.asList(orderedJson));
		}
		catch (final Exception e)
		{
			logger.debug("Error in creating createSingleDictJSONFile ", e);
		}

		return jsonArray;

	}

	/**
	 * Creates the double dict json file.
	 *
	 * @param productCode the product code
	 * @return the JSON array
	 */
	public JSONArray createDoubleDictJSONFile(final String productCode)
	{
		JSONArray jsonArray = null;

		try
		{
			setProductAndModuleName(productCode);

			final Map<String, Object> jsonOrderedMap = new LinkedHashMap<String, Object>();
			jsonOrderedMap.put(EgmCLIConstants.STR_PRODUCT, productName);
			jsonOrderedMap.put(EgmCLIConstants.STR_MODULE, moduleName);
			jsonOrderedMap.put(EgmCLIConstants.STR_NAME, "$$DATABASE_NAME$$");
			jsonOrderedMap.put(EgmCLIConstants.STR_MAX_ACTIVE, 4);

			final JSONObject orderedJson = new JSONObject(jsonOrderedMap);

			final Map<String, Object> properties = new LinkedHashMap<String, Object>();
			properties.put("DICTIONARY_PATH1", "$$DICTIONARY_PATH1$$");
			// BASE_DB_PATH lists both dictionary paths separated by ";".
			properties.put("BASE_DB_PATH", "$$DICTIONARY_PATH1$$;$$DICTIONARY_PATH2$$");
			properties.put("DICTIONARY_PATH2", "$$DICTIONARY_PATH2$$");
			properties.put("DICTIONARY_COUNT", "2");
			properties.put("DICTIONARY_PATH_NAME1", "$$DICTIONARY_NAME1$$");
			properties.put("DICTIONARY_PATH_NAME2", "$$DICTIONARY_NAME2$$");

			orderedJson.put("properties", properties);

			jsonArray = new JSONArray(Arrays.asList(orderedJson));
		}
		catch (final Exception e)
		{
			logger.debug("Error in creating createDoubleDictJSONFile ", e);
		}

		return jsonArray;

	}

	/**
	 * Compare json array.
	 *
	 * @param inputJsonArray the input json array
	 * @param serviceJsonArray the service json array
	 * @return the JSON array
	 */
	public JSONArray compareJsonArray(final JSONArray inputJsonArray, final JSONArray serviceJsonArray)
	{
		// The result holds input entries whose name matches a service entry ignoring case but
		// whose value differs. It also holds unmatched entries, rewritten in place to
		// {"InvalidOption": name}. A missing value or name reads as empty.
		final JSONArray finalJsonArray = new JSONArray();

		try
		{
			for (int i = 0; i < inputJsonArray.length(); i++)
			{
				final JSONObject input = inputJsonArray.getJSONObject(i);
				boolean optionsMatched = false;
				for (int j = 0; j < serviceJsonArray.length(); j++)
				{
					final JSONObject service = serviceJsonArray.getJSONObject(j);
					// Entries whose name is missing or null on either side never match.
					if (!input.isNull("name") && !service.isNull("name")
							&& input.get("name").toString().equalsIgnoreCase(service.get("name").toString()))
					{
						if (!input.optString("value").equalsIgnoreCase(service.optString("value")))
						{
							finalJsonArray.put(input);
						}
						optionsMatched = true;
					}
				}
				if (!optionsMatched)
				{
					final String optionName = input.optString("name");
					input.remove("name");
					input.remove("value");
					input.put("InvalidOption", optionName);
					finalJsonArray.put(input);
				}
			}
		}
		catch (final JSONException e)
		{
			logger.debug("Error in compareJsonArray ", e);
		}

		return finalJsonArray;
	}

	/**
	 * Clean configuration.
	 *
	 * @param model the model
	 * @param module the module
	 * @return the string
	 */
	public static String cleanConfiguration(final ConfigurationModel model, final String module)
	{

		// Null means no problem was found. If both checks fail, only the later properties message
		// is returned.
		String message = null;
		if (StringUtils.isEmpty(model.getName()))
		{
			message = "Name for database resource must not be empty";
		}
		// The module is filled in only when blank. The product is derived from it and is null for
		// an unknown module.
		if (StringUtils.isEmpty(model.getModule()))
		{
			model.setModule(module);
			model.setProduct(getProductName(model.getModule()));
		}

		// 0 is treated as unset.
		if (model.getMaxActive() == 0)
		{
			model.setMaxActive(4);
		}

		if (model.getProperties() == null || model.getProperties().size() == 0)
		{
			message = "No data information was provided";
		}

		return message;
	}

	/**
	 * Gets the product name.
	 *
	 * @param moduleName the module name
	 * @return the product name
	 */
	private static String getProductName(final String moduleName)
	{
		// moduleName must not be null, since a switch on a null String throws
		// NullPointerException.
		switch (moduleName)
		{
		case EgmCLIConstants.STR_MODULE_GLOBAL:
			return EgmCLIConstants.STR_PRODUCT_GLOBAL;
		case EgmCLIConstants.STR_MODULE_WORLD:
			return EgmCLIConstants.STR_PRODUCT_WORLD;
		default:
			return null;
		}
	}

	/**
	 * Validate datasets.
	 *
	 * @param model the model
	 * @param messages the messages
	 * @param moduleName the module name
	 * @param connection the connection
	 */
	public static void validateDatasets(final ConfigurationModel model, final List<String> messages,
			final String moduleName, final RESTConnection connection)
	{
		// A module name matching neither constant does nothing. A null name throws
		// NullPointerException.
		switch (moduleName)
		{
		case EgmCLIConstants.STR_MODULE_GLOBAL:
			final DataInfoList infoList = validateGlobalModel(model, messages);
			validateDataOnServer(infoList, messages, connection);

		case EgmCLIConstants.STR_MODULE_WORLD:
			validateModel(model, messages);
			break;
		}
	}

	/**
	 * Validate model.
	 *
	 * @param model the model
	 * @param messages the messages
	 */
	private static void validateModel(final ConfigurationModel model, final List<String> messages)
	{

	}

	/**
	 * Validate global model.
	 *
	 * @param model the model
	 * @param messages the messages
	 * @return the data info list
	 */
	private static DataInfoList validateGlobalModel(final ConfigurationModel model, final List<String> messages)
	{
		// A missing or empty COUNTRY_COUNT gives 0. A non-numeric value throws
		// NumberFormatException out of this method.
		final int countryCount = getKeyValue("COUNTRY_COUNT", model.getProperties());
		final List<DataInfo> dataInfos = new ArrayList<>();
		if (countryCount > 0)
		{
			// Countries are numbered from 1. COUNTRY_COUNT = 2 reads COUNTRY_CODE1 and
			// COUNTRY_CODE2.
			for (int i = 1; i <= countryCount; i++)
			{
				final String countryKey = "COUNTRY_CODE" + i;
				final String country = model.getProperties().get(countryKey);
				if (StringUtils.isEmpty(country))
				{
					messages.add(countryKey + ": field must not be empty");
					// The first empty country code stops validation, so later countries are not
					// checked.
					return null;
				}
				int dataCount = 1;
				boolean hasMore = true;
				// Datasets are read at consecutive indexes from 1 until a path/name pair is
				// missing. With PATH1 and PATH3 only, index 1 alone is read.
				while (hasMore)
				{
					final String nameKey = country + "_DICTIONARY_PATH_NAME" + dataCount;
					final String pathKey = country + "_DICTIONARY_PATH" + dataCount;
					// Both the path key and the name key must exist for an index to count.
					if (model.getProperties().containsKey(nameKey) && model.getProperties().containsKey(pathKey))
					{
						final String dataPath = model.getProperties().get(pathKey);
						final String dataName = model.getProperties().get(nameKey);
						if (StringUtils.isEmpty(dataPath))
						{
							messages.add(pathKey + ": field must not be empty");
							// The break ends this country's datasets, and its message is already
							// recorded.
							break;
						}
						else if (StringUtils.isEmpty(dataName))
						{
							messages.add(nameKey + ": field must not be empty");
							break;
						}
						final DataInfo info = new DataInfo();
						info.setDataCountry(country);
						info.setDataName(dataName);
						info.setDataPath(dataPath);
						dataInfos.add(info);
						dataCount++;
					}
					else
					{
						hasMore = false;
					}
				}
				// The country had no complete dataset at index 1.
				if (dataCount == 1)
				{
					messages.add("Invalid data configuration for country: " + country);
				}
			}
		}
		else
		{
			messages.add("At-least one country must be present");
		}
		// Any message in the list, including ones added by the caller beforehand, makes this
		// return null.
		if (messages.size() == 0 && dataInfos.size() > 0)
		{
			final DataInfoList infoList = new DataInfoList();
			infoList.setDataInfoList(dataInfos);
			return infoList;
		}
		return null;
	}

	/**
	 * Validate data on server.
	 *
	 * @param infoList the info list
	 * @param messages the messages
	 * @param connection the connection
	 */
	private static void validateDataOnServer(final DataInfoList infoList, final List<String> messages,
			final RESTConnection connection)
	{
		// A null list skips the server call. Local validation errors therefore prevent any
		// request.
		if (infoList != null)
		{
			final Gson gson = new Gson();
			try
			{
				// The reply is parsed as a DataInfoList carrying a validity flag for each entry.
				final String res = connection.post(VALIDATION_SERVICE_URL, gson.toJson(infoList),
						MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
				final DataInfoList validatedInfoList = gson.fromJson(res, DataInfoList.class);
				if (validatedInfoList != null && validatedInfoList.getDataInfoList() != null)
				{
					for (final DataInfo info : validatedInfoList.getDataInfoList())
					{
						if (!info.isDataValid())
						{
							messages.add("Invalid data for country:" + info.getDataCountry() + ", path:"
									+ info.getDataPath());
						}
					}
				}
			}
			catch (final Exception e)
			{
				// Any failure, whether a connection or parsing error, becomes one message rather
				// than an exception.
				messages.add("failed validation on server: " + e.getMessage());
				logger.debug("An error occurred while validating data on server", e);
			}
		}
	}

	/**
	 * Gets the key value.
	 *
	 * @param key the key
	 * @param map the map
	 * @return the key value
	 */
	private static int getKeyValue(final String key, final Map<String, String> map)
	{
		// The map must not be null.
		final String val = map.get(key);
		if (StringUtils.isNotEmpty(val))
		{
			return Integer.valueOf(val);
		}
		return 0;
	}
}
