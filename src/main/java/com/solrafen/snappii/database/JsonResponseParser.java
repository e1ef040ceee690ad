/*
 * Turns raw server replies into typed result objects for data source select, add, update, remove
 * and custom commands, and also for shared reports, reviews, login tokens, the app version and
 * error codes. Most methods build an org.json tree from the string and read fixed keys, so a
 * missing required key reaches the caller as a JSONException. parseError(String), parseErrorCode
 * and parseAuthenticationUrl instead catch their parsing exceptions and return a default.
 * parsePackedRequestResult splits a batched reply by command id and sends each part to the
 * single-operation parser that matches the query's type. Every method is static and keeps nothing
 * between calls.
 */
package com.solrafen.snappii.database;

import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppVersionResult;
import com.solrafen.snappii.network.ErrorCode;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.network.transferobjects.QuestionsResult;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.ui.view.Review;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.ui.view.User;
import com.solrafen.snappii.utils.Aggregates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {

	/**
	 * The exact result.value text that parseError(String) maps to TOKEN_EXPIRED; in the
	 * "Error:<n>" form that parseErrorCode reads, it is code -2.
	 */
	private static String AUTHENTICATION_TOKEN_EXPIRED_ERROR = "Error:-2";

	/**
	 * Server codes from SHttpException.getSnappiiCode(), each mapped to the ErrorCode of the same
	 * name in parseError(SHttpException); any other code maps to NONE.
	 */
	private static final int DUBLICATE_COLUMN = 23;
	private static final int NO_COLUMN = 24;
	private static final int INCORRECT_FILE_FORMAT = 25;
	private static final int INCORRECT_COLUMN_FORMAT = 26;

	/**
	 * A reply without "list" holds one scalar and goes to parseSingleValueResponse. Otherwise
	 * list.total arrives as a string and is parsed, so a non-numeric total throws
	 * NumberFormatException. An absent or null "item" gives an unsuccessful result that still
	 * carries the total. Each key of each item is offered to both fillers, first for the plain
	 * values and then for the aggregates; the data source decides which keys they use.
	 */
	public static DataSourceSelectResult parseDsResponse(final DataSource dataSource, final String rawResponce,
			final Aggregates aggregates) throws JSONException {
		DataSourceSelectResult result = new DataSourceSelectResult();
		JSONObject resultJson = new JSONObject(rawResponce);
		if (!resultJson.has("list")) {
			result = parseSingleValueResponse(dataSource, rawResponce);
		} else {
			JSONObject itemList = resultJson.getJSONObject("list");
			String totalCount = itemList.getString("total");
			result.setTotal(Integer.parseInt(totalCount));
			if (itemList.isNull("item")) {
				result.setSuccess(false);
			} else {
				result.setSuccess(true);
				Object itemObject = itemList.get("item");
				JSONArray items;
				// A lone item comes as an object rather than a one-element array, so it is wrapped
				// to let the loop handle both shapes the same way.
				if (itemObject instanceof JSONObject) {
					items = new JSONArray();
					items.put(itemObject);
				} else {
					items = (JSONArray) itemObject;
				}
				ArrayList<DatasourceItem> parsedItems = new ArrayList<DatasourceItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					final DatasourceItem parsedItem = new DatasourceItem();
					parsedItem.setDataSourceId(dataSource.getId());
					for (final Iterator<?> keyIterator = item.keys(); keyIterator.hasNext();) {
						final String key = (String) keyIterator.next();
						DataSourceUtils.fillDataSourceItem(dataSource, parsedItem, key, item.getString(key));
						DataSourceUtils.fillAggregateDataSourceItem(dataSource, parsedItem, aggregates, key,
								item.getString(key));
					}
					parsedItems.add(parsedItem);
				}
				result.setItems(parsedItems);
			}
		}
		return result;
	}

	/**
	 * Reads result.value and derives the error code from it. For example, "Error:5" gives error
	 * code 5, success false and total 1, and the error text is still stored as the item's "result"
	 * value. "_nodata_" gives error code 0, success true, total 0 and no items.
	 */
	private static DataSourceSelectResult parseSingleValueResponse(DataSource dataSource, String rawResponce)
			throws JSONException {
		DataSourceSelectResult result = new DataSourceSelectResult();
		JSONObject root = new JSONObject(rawResponce);
		String jsonValue = root.getJSONObject("result").getString("value");
		DatasourceItem resultItem = new DatasourceItem();
		int errorCode = parseErrorCode(jsonValue);
		result.setErrorCode(errorCode);
		result.setSuccess(errorCode == 0);
		resultItem.setDataSourceId(dataSource.getId());
		if ("_nodata_".equals(jsonValue)) {
			result.setTotal(0);
		} else {
			result.setTotal(1);
			SValue value = new SValue();
			value.setTextValue(jsonValue);
			resultItem.getValues().put("result", value);
			result.getItems().add(resultItem);
		}
		return result;

	}

	/**
	 * Success means result carries "id" or "value". The keys are parsed only on success, because
	 * parseAffectedPrimaryKeys needs the result object and would throw without it.
	 */
	public static DataSourceRemoveResult parseDsRemoveResult(String rawResponce) throws JSONException {
		DataSourceRemoveResult r = new DataSourceRemoveResult();
		r.setSuccess(isDataSourceDeleteUpdateSuccess(rawResponce));
		if (r.isSuccess()) {
			r.setAffectedPrimaryKeys(parseAffectedPrimaryKeys(rawResponce));
		}
		return r;
	}

	/**
	 * Uses the same reply shape and rules as parseDsRemoveResult.
	 */
	public static DataSourceUpdateResult parseDsUpdateResult(String rawResponce) throws JSONException {
		DataSourceUpdateResult r = new DataSourceUpdateResult();
		r.setSuccess(isDataSourceDeleteUpdateSuccess(rawResponce));
		if (r.isSuccess()) {
			r.setAffectedPrimaryKeys(parseAffectedPrimaryKeys(rawResponce));
		}
		return r;
	}

	/**
	 * Success depends only on the presence of snappii_primary_key, whose "value" becomes the new
	 * record's key.
	 */
	public static DataSourceAddResult parseDsAddResult(String rawResponce) throws JSONException {
		final String primaryKeyNodeName = "snappii_primary_key";

		DataSourceAddResult dataSourceAddResult = new DataSourceAddResult();
		JSONObject responseJson = new JSONObject(rawResponce);
		if (responseJson.has(primaryKeyNodeName)) {
			String snappiiPK = responseJson.getJSONObject(primaryKeyNodeName).getString("value");
			dataSourceAddResult.setSuccess(true);
			dataSourceAddResult.setSnappiiPrimaryKey(snappiiPK);
		} else {
			dataSourceAddResult.setSuccess(false);
		}
		return dataSourceAddResult;
	}

	/**
	 * Accepts two layouts, result.value or response.result. Any text other than exactly "Success"
	 * counts as failure, and a root with neither key throws JSONException.
	 */
	public static boolean isResultSuccess(String rawResponce) throws JSONException {
		JSONObject root = new JSONObject(rawResponce);

		String resultText;
		if (root.has("result")) {
			resultText = root.getJSONObject("result").getString("value");
		} else {
			resultText = root.getJSONObject("response").getString("result");
		}
		return "Success".equals(resultText);
	}

	/**
	 * Returns an empty list when "response" or "report" is absent. A single report object is
	 * wrapped into an array, and reportName, reportUrl and reportContentType are required for each
	 * report.
	 */
	public static List<SharedReport> parseShareReportResponse(String responce) throws JSONException {
		List<SharedReport> result = new ArrayList<SharedReport>();
		JSONObject root = new JSONObject(responce);
		if (root.has("response")) {
			JSONObject response = root.getJSONObject("response");
			if (response == null) {
				return result;
			}
			if (response.has("report")) {
				JSONArray reports = new JSONArray();
				Object reportsObj = response.get("report");
				if (reportsObj instanceof JSONObject) {
					reports = new JSONArray();
					reports.put(reportsObj);
				} else if (reportsObj instanceof JSONArray) {
					reports = (JSONArray) reportsObj;
				}

				for (int i = 0; i < reports.length(); i++) {
					JSONObject report = reports.getJSONObject(i);
					SharedReport parsedReport = new SharedReport();
					parsedReport.name = report.getString("reportName");
					parsedReport.url = report.getString("reportUrl");
					parsedReport.type = SharedReport.Type.fromValue(report.getString("reportContentType"));
					// A missing isComplete counts as complete, and a missing reportId becomes an
					// empty string.
					parsedReport.isComplete = !report.has("isComplete") || report.getBoolean("isComplete");
					parsedReport.reportId = report.has("reportId") ? report.getString("reportId") : "";
					result.add(parsedReport);
				}
			}
		}
		return result;
	}

	/**
	 * Throws instead of returning an empty link when result has no downloadUrl.
	 */
	public static String parseLinkResponse(String responce) throws Exception {
		JSONObject report = new JSONObject(responce);
		report = report.getJSONObject("result");
		if (report.has("downloadUrl")) {
			return report.getString("downloadUrl");
		}
		throw new Exception("Make PDF error");
	}

	/**
	 * total and averageRating are required. The review list starts empty and stays empty when
	 * "review" is absent. A single review object is wrapped just as in parseDsResponse, and each
	 * review needs a user object with all four fields.
	 */
	public static BusinessReviews parseReviews(String responce) throws JSONException {
		BusinessReviews result = new BusinessReviews();
		JSONObject root = new JSONObject(responce);
		JSONObject reviewObject = root.getJSONObject("reviews");
		result.setTotalReviews(reviewObject.getInt("total"));
		result.setAverageRating(reviewObject.getDouble("averageRating"));
		result.setReviews(new ArrayList<Review>());
		if (reviewObject.has("review")) {
			JSONArray reviewsJSONArray;
			Object reviews = reviewObject.get("review");
			if (reviews instanceof JSONObject) {
				reviewsJSONArray = new JSONArray();
				reviewsJSONArray.put(reviews);
			} else {
				reviewsJSONArray = (JSONArray) reviews;
			}
			for (int i = 0; i < reviewsJSONArray.length(); i++) {
				JSONObject reviewJSON = reviewsJSONArray.getJSONObject(i);
				Review review = new Review();
				review.setDate(reviewJSON.getString("date"));
				review.setRating(reviewJSON.getString("rating"));
				review.setText(reviewJSON.getString("text"));
				User user = new User();
				JSONObject userJSON = reviewJSON.getJSONObject("user");
				user.setEmail(userJSON.getString("email"));
				user.setId(userJSON.getString("id"));
				user.setLocationName(userJSON.getString("locationName"));
				user.setName(userJSON.getString("name"));
				review.setUser(user);
				result.getReviews().add(review);
			}
		}
		return result;
	}

	/**
	 * Success is judged only by whether the reply has a "review" key.
	 */
	public static boolean isAddReviewSuccess(String responce) throws JSONException {
		JSONObject root = new JSONObject(responce);
		return root.has("review");
	}

	/**
	 * Never throws: unparseable text or any other shape gives NONE, and only result.value equal to
	 * "Error:-2" gives TOKEN_EXPIRED.
	 */
	public static ErrorCode parseError(String responce) {
		JSONObject root;
		try {
			root = new JSONObject(responce);
		} catch (JSONException e) {
			return ErrorCode.NONE;
		}
		ErrorCode errorCode = ErrorCode.NONE;
		if (root.has("result")) {
			try {
				if (root.getJSONObject("result").has("value")) {
					String error = root.getJSONObject("result").getString("value");
					if (error.equals(AUTHENTICATION_TOKEN_EXPIRED_ERROR)) {
						errorCode = ErrorCode.TOKEN_EXPIRED;
					}
				}
			} catch (JSONException ignore) {
			}
		}
		return errorCode;
	}

	/**
	 * For example, "Error:-2" gives -2. "Error:abc" gives 0 because the NumberFormatException is
	 * swallowed, and "Success" also gives 0. A result of 0 therefore means either no error or an
	 * unreadable code.
	 */
	public static int parseErrorCode(String rawResponce) {
		if (rawResponce.startsWith("Error:")) {
			try {
				return Integer.parseInt(rawResponce.substring("Error:".length()));
			} catch (NumberFormatException ignore) {
			}
		}
		return 0;
	}

	/**
	 * Returns an empty string instead of throwing when the JSON is malformed or
	 * result.authenticationUrl is missing.
	 */
	public static String parseAuthenticationUrl(String response) {
		String authenticationUrl = "";
		try {
			JSONObject root = new JSONObject(response);
			authenticationUrl = root.getJSONObject("result").getString("authenticationUrl");
		} catch (JSONException e) {
		}
		return authenticationUrl;
	}

	public static boolean isDataSourceDeleteUpdateSuccess(String rawResponce) throws JSONException {
		final JSONObject root = new JSONObject(rawResponce);
		return root.has("result")
				&& (root.getJSONObject("result").has("id") || root.getJSONObject("result").has("value"));
	}

	/**
	 * Prefers result.id over result.value. For example, "12,15,20" gives ["12","15","20"] and "7"
	 * gives ["7"]. String.split drops trailing empty parts, so "1,2," gives two keys.
	 */
	public static List<String> parseAffectedPrimaryKeys(String rawResponce) throws JSONException {
		final JSONObject root = new JSONObject(rawResponce);
		String ids;
		if (root.getJSONObject("result").has("id")) {
			ids = root.getJSONObject("result").getString("id");
		} else {
			ids = root.getJSONObject("result").getString("value");
		}
		final List<String> result = new ArrayList<String>();
		result.addAll(Arrays.asList(ids.split(",")));
		return result;
	}

	/**
	 * The pair holds the identity id first and the token second.
	 */
	public static Pair<String, String> parseAmazonToken(final String rawResponce) throws JSONException {
		final JSONObject root = new JSONObject(rawResponce).getJSONObject("result");
		String identityId = root.getString("identityId");
		String token = root.getString("token");
		return new Pair<String, String>(identityId, token);
	}

	public static QuestionsResult parseQuestionsResult(String rawResponce) {
		return QuestionsResult.fromXml(rawResponce);

	}

	/**
	 * A result other than "Success" throws an Exception whose message is the whole raw reply;
	 * otherwise returns response.report.reportUrl.
	 */
	public static String parseUrlFromPdfSubmitResult(String rawresponse) throws Exception {
		JSONObject response = new JSONObject(rawresponse).getJSONObject("response");
		String requestResult = response.getString("result");
		if (!"Success".equals(requestResult)) {
			throw new Exception(rawresponse);
		}
		return response.getJSONObject("report").getString("reportUrl");
	}

	/**
	 * Loops over the command ids the caller sent, not over the reply's keys. Each id must map to
	 * an object in the reply, or get throws JSONException or the cast fails. Each part is turned
	 * back into a string so the single-operation parsers can be reused. The data source is looked
	 * up in the app config by the query's data source id.
	 */
	public static DataSourcePackedRequestResult parsePackedRequestResult(final Map<String, DataQueryBase> queryIdMap,
			final String result) throws JSONException {
		final JSONObject responseJson = new JSONObject(result);
		DataSourcePackedRequestResult packedRequestResult = new DataSourcePackedRequestResult();
		for (String commandId : queryIdMap.keySet()) {
			JSONObject resultJson = (JSONObject) responseJson.get(commandId);
			final DataQueryBase query = queryIdMap.get(commandId);
			final DataSource ds = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());
			DataSourceOperationResult operationResult = null;
			if (query instanceof SelectDataQuery) {
				final SelectDataQuery selectDataQuery = (SelectDataQuery) query;
				final DataSourceSelectResult selectResult = parseDsResponse(ds, resultJson.toString(),
						selectDataQuery.getAggregates());
				// Links every selected item to the query's parent item, so nested lists keep their
				// place under the record that asked for them.
				for (DatasourceItem item : selectResult.getItems()) {
					item.setParentItem(selectDataQuery.getParentDataSourceItem());
				}
				operationResult = selectResult;
			} else if (query instanceof RemoveDataQuery) {
				operationResult = parseDsRemoveResult(resultJson.toString());
			} else if (query instanceof UpdateDataQuery) {
				operationResult = parseDsUpdateResult(resultJson.toString());
			} else if (query instanceof AddDataQuery) {
				operationResult = parseDsAddResult(resultJson.toString());
			}
			// Only the four known query types produce a result; other types leave no entry for
			// their command id.
			if (operationResult != null) {
				packedRequestResult.setResultFor(commandId, operationResult);
			}
		}
		return packedRequestResult;
	}

	/**
	 * A null code counts as 0 and falls to NONE, as does any unmapped code; code 25, for example,
	 * gives INCORRECT_FILE_FORMAT.
	 */
	public static ErrorCode parseError(SHttpException exception) {
		ErrorCode errorCode;
		int snappiiErrorCode = exception.getSnappiiCode() != null ? exception.getSnappiiCode() : 0;

		switch (snappiiErrorCode) {
		case DUBLICATE_COLUMN:
			errorCode = ErrorCode.DUBLICATE_COLUMN;
			break;

		case NO_COLUMN:
			errorCode = ErrorCode.NO_COLUMN;
			break;

		case INCORRECT_FILE_FORMAT:
			errorCode = ErrorCode.INCORRECT_FILE_FORMAT;
			break;

		case INCORRECT_COLUMN_FORMAT:
			errorCode = ErrorCode.INCORRECT_COLUMN_FORMAT;
			break;

		default:
			errorCode = ErrorCode.NONE;
			break;
		}

		return errorCode;
	}

	/**
	 * Parsed with Gson instead of org.json. The top-level "version" object is required, while
	 * appVersion and versionTimestamp are optional and keep AppVersionResult's defaults when
	 * absent.
	 */
	public static AppVersionResult parseAppVersionResponse(final String versionResponse)
			throws JSONException {
		JsonElement versionRoot = new JsonParser().parse(versionResponse).getAsJsonObject().get("version");
		JsonObject versionObject = versionRoot.getAsJsonObject();
		AppVersionResult result = new AppVersionResult();

		if (versionObject.has("appVersion")) {
			result.appVersion = versionObject.get("appVersion").getAsInt();
		}

		if (versionObject.has("versionTimestamp")) {
			result.versionTimeStamp = versionObject.get("versionTimestamp").getAsLong();
		}

		return result;
	}

	/**
	 * Code 0 means success, and needUpdate is optional. Any other code fails, and the error
	 * message is taken from "message", falling back to "info", which must then exist or
	 * JSONException is thrown.
	 */
	public static DataSourceCustomCommandResult parseCustomDatasourceCommandResult(final String resultString)
			throws JSONException {
		JSONObject resultJson = new JSONObject(resultString).getJSONObject("result");
		DataSourceCustomCommandResult commandResult = new DataSourceCustomCommandResult();
		final int errorCode = resultJson.getInt("code");
		commandResult.setErrorCode(errorCode);
		if (errorCode == 0) {
			commandResult.setSuccess(true);
			if (resultJson.has("needUpdate")) {
				commandResult.setNeedUpdate(resultJson.getBoolean("needUpdate"));
			}
		} else {
			commandResult.setSuccess(false);
			commandResult.setErrorMessage(
					resultJson.has("message") ? resultJson.getString("message") : resultJson.getString("info"));
		}

		return commandResult;
	}
}
