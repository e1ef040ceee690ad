/*
 * Sends the app's commands to a remote request processor, and a few searches to web search
 * endpoints, then turns the replies into app objects for callers. Each public command method fills
 * a RequestParams map with a command name and fields and hands it to the private doSnappiiRequest.
 * That method adds platform and app-state fields, encrypts the whole query into one request field,
 * keeps files as binary parts and runs a PostRequest task. With a handler the call returns at
 * once, and the reply reaches the handler on the main thread after decoding and decryption; with a
 * null handler the caller blocks and gets a SyncCallResult or a parsed value. In both modes a
 * reply signalling an expired token becomes AuthenticationTokenExpiredException, and every task
 * shares the one AndroidHttpClient held by the instance until destroy closes it.
 */
package com.solrafen.snappii.network;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.AppVersionResult;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.AddDataQuery;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataQueryBase;
import com.solrafen.snappii.database.DataQueryFormatter;
import com.solrafen.snappii.database.DataQueryWithWhere;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceAddResult;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceOperationResult;
import com.solrafen.snappii.database.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.DataSourceRemoveResult;
import com.solrafen.snappii.database.DataSourceSelectResult;
import com.solrafen.snappii.database.DataSourceUpdateResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.RemoveDataQuery;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.UpdateDataQuery;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.transferobjects.QuestionsResult;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.QRCode;
import com.solrafen.snappii.ui.view.Question;
import com.solrafen.snappii.ui.view.Response;
import com.solrafen.snappii.ui.view.SCalendarValue;
import com.solrafen.snappii.ui.view.SDataUploadValue;
import com.solrafen.snappii.ui.view.SDealValue;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SImageValue;
import com.solrafen.snappii.ui.view.SListItem;
import com.solrafen.snappii.ui.view.SLocationValue;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.User;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Decompressor;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.GoogleLocalSearch;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every request sent through doSnappiiRequest reads the processor URL and the config from
 * SnappiiApplication, and many command methods also read the logged-in user and the last location
 * there, so that global state must be set up before a request is built. Command methods follow two
 * styles: some always take a handler, others accept a null handler to block the calling thread
 * until the reply arrives.
 */
public class NewSnappiiRequestor {

    private final static String TAG = NewSnappiiRequestor.class.getSimpleName();
    /**
     * Passed to AndroidHttpClient.newInstance in the constructor, so it becomes the User-Agent
     * header of every request made through httpClient, POST and GET alike.
     */
    public final static String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; ru; rv:1.9.2.24) Gecko/20111103 Firefox/3.6.24 ( .NET CLR 3.5.30729)";
    /**
     * Key under which command() stores the command name. getCommand reads it back for logging, and
     * addQueriesToPackedParam writes it into each packed command object; methods that call
     * add("cmd", ...) directly produce the same entry.
     */
    public static final String P_CMD = "cmd";
    /**
     * Sent as codeVersion with preview config requests and with form submissions. It is static and
     * not final, so a change is seen by every instance.
     */
    private static int CODE_VERSION = 30;
    /**
     * One client shared by all PostRequest and GetRequest tasks this instance starts, which may
     * run at the same time on different threads; destroy closes it, and later requests on this
     * instance would go through the closed client.
     */
    private final AndroidHttpClient httpClient;
    /**
     * Used to create httpClient, to build the AwsWrapper in uploadFile and to show the
     * token-expiry toast; getAppConfigExt also casts it to Activity to parse the config.
     */
    private Context context;
    
    /**
     * Lazily created by getSharedInstance; other instances made through the public constructor are
     * independent of it and have their own client.
     */
    private static NewSnappiiRequestor commonInstance = null;


    /**
     * Double-checked locking: the unsynchronised first check keeps later calls cheap, and the
     * second check inside the class lock stops two threads that both saw null from each creating
     * an instance.
     */
    public static NewSnappiiRequestor getSharedInstance() {
        if ( commonInstance == null ) {
            synchronized ( NewSnappiiRequestor.class ) {
                 if ( commonInstance == null ) {
                     commonInstance = new NewSnappiiRequestor(SnappiiApplication.getContext());
                 }
            }
        }
        return commonInstance;
    }
   
    /**
     * Creates the client with USER_AGENT; the client is never replaced, so every request from this
     * instance shares its settings.
     */
    public NewSnappiiRequestor( Context context ) {
        this.context = context;
        this.httpClient = AndroidHttpClient.newInstance( USER_AGENT, this.context ); 
         // Limits only the time to establish a connection, 90000 ms being 90 seconds; reading the
         // reply is bounded by the client's own socket timeout, not by this setting.
         HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 90000);
    }

    /**
     * Asks for one page of the user's apps: page goes in start, the format is XML and getDemoApps
     * is forced false. The reply is parsed with Application.getApplicationsFromXml before the
     * caller's handler sees it.
     */
    public void getUserApps( Integer page,  Integer userId, final AsyncHandler<List<Application>> handler ) throws IOException {
        Log.d(TAG, "getUserApps");

        RequestParams paramsBuilder = new RequestParams()
            .command("getAppList")
            .add("start", page)
            .add("userId", userId)
            .add("format", "xml")
            .add("getDemoApps", false);
        
        // Wraps the caller's handler so the raw XML becomes a list; a parsing exception goes to
        // the caller's onError instead of escaping from the main-thread callback.
        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {
                            @Override public void onSuccess(String result) {
                                try {
                                    List<Application> applicationsFromXml = Application.getApplicationsFromXml(result);
                                    handler.onSuccess( applicationsFromXml );
                                } catch( Exception e ) {
                                    handler.onError( e );
                                }
                            } 

                            @Override public void onError(Exception e) { handler.onError( e ); };
        };

        doSnappiiRequest( paramsBuilder, parsedHandler );
        
    }

    /**
     * Same command as getUserApps but with getDemoApps true and no userId or format field; the
     * reply is still parsed as XML.
     */
    public void getDemoApps( Integer page, final AsyncHandler<List<Application>> handler ) throws IOException {
        Log.d(TAG, "getDemoApps");

        RequestParams paramsBuilder = new RequestParams()
            .command("getAppList")
            .add("start", page)
            .add("getDemoApps", true);

        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Application> applicationsFromXml = Application.getApplicationsFromXml(result);
                    handler.onSuccess( applicationsFromXml );
                } catch( Exception e ) {
                    handler.onError( e );
                }
            }

            @Override public void onError(Exception e) { handler.onError( e ); };
        };

        doSnappiiRequest( paramsBuilder, parsedHandler );
    }

    /**
     * Same command again, flagged getFinishedApps, with format xml and no userId.
     */
    public void getFinishedApps( Integer page, final AsyncHandler<List<Application>> handler ) throws IOException {
        Log.d(TAG, "getFinishedApps");

        RequestParams paramsBuilder = new RequestParams()
            .command("getAppList")
            .add("start", page)
            .add("format", "xml")
            .add("getFinishedApps", true);

        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Application> applicationsFromXml = Application.getApplicationsFromXml(result);
                    handler.onSuccess( applicationsFromXml );
                } catch( Exception e ) {
                    handler.onError( e );
                }
            }

            @Override public void onError(Exception e) { handler.onError( e ); };
        };

        doSnappiiRequest( paramsBuilder, parsedHandler );
    }

    /**
     * Convenience overload that logs in without a member ID.
     */
    public SyncCallResult getUserLogin( String userName, String password, String appId, final AsyncHandler<UserLoginInfo> handler ) throws IOException {
        return getUserLogin(userName, password, null, appId, handler);
    }

    /**
     * memberId, when not null, is the member ID the user entered (apps whose member type is
     * "ownerAssigned").
     */
    public SyncCallResult getUserLogin( String userName, String password, String memberId, String appId, final AsyncHandler<UserLoginInfo> handler ) throws IOException {
        Log.d(TAG, "getUserLogin");

        // Login fields plus this device's ID. memberId is sent only when given, so a null leaves
        // the field out entirely rather than sending it empty.
        RequestParams params = new RequestParams()
            .command("login")
            .add( "format", "json" )
            .add( "email", userName)
            .add( "password", password )
            .add( "appId", appId )
            .add( "deviceId",  Utils.getDeviceId() );
        if (memberId != null ) params.add("memberId", memberId );
                
          
        SyncCallResult res = null;
        // With a handler the call returns at once and res is null, because the async branch of
        // doSnappiiRequest returns null; the parsed UserLoginInfo reaches the handler later. With
        // a null handler the call blocks and returns the raw SyncCallResult for the caller to
        // parse or check for errors.
        if( handler != null ) {
            res = doSnappiiRequest( params, new BaseAsyncHandler<String>() {  
                          @Override 
                          public void onSuccess(String result) {
                              UserLoginInfo info = UserLoginInfo.parseFromString(result);
                              handler.onSuccess(info);
                          }
                          
                          @Override 
                          public void onError(Exception e) { handler.onError( e ); };
                          
            });
        } else {
            res = doSnappiiRequest( params, null );
        }
        return res;
        
        
    }
    
    /**
     * Asks the server to resend the confirmation email for this app's database ID. The reply
     * string goes straight to the caller's handler, already decoded and decrypted by
     * doSnappiiRequest.
     */
    public void resendEmalConfirmation( String email, AsyncHandler<String> handler ) throws IOException {
        Log.d(TAG, "resendConfirmation");

        RequestParams params = new RequestParams()
            .command("resendConfirmation")
            .add( "deviceId",  Utils.getDeviceId() )
            .add( "format", "json" )
            .add( "email", email)
            .add( "appDbId", SnappiiApplication.getConfig().getAppDbId() );
        
        doSnappiiRequest( params, handler );
    }
    
    /**
     * Fetches the app's configuration as XML. Preview requests identify the build through
     * forSnappii, forFinishedApps and CODE_VERSION, while other requests send the app and store
     * version strings; both kinds add the device type.
     */
    public SyncCallResult getAppConfigExt( Integer appId, String appVersion, String iTunesVersion, boolean isPreview, boolean isFinished, final AsyncHandler<Config> handler ) throws IOException {
        Log.d(TAG, "getAppConfigExt");

        RequestParams params = new RequestParams()
            .command("getAppConfigExt")
            .add("appDbId", appId);
        
        if ( isPreview ) {
            params.add("forSnappii", isPreview)
            .add("forFinishedApps", Boolean.toString(isFinished))
            .add("codeVersion", CODE_VERSION);
        } else {
            params.add("appVersion", appVersion)
            .add("iTunesVersion",iTunesVersion);
            
        }
        params.add("deviceType", Integer.toString( Utils.getDeviceType() ) );
        
        SyncCallResult res = null;
        // A null handler blocks and returns the raw reply. With a handler res stays null and the
        // parsed Config is delivered later.
        if( handler == null ) {
            res = doSnappiiRequest( params, null );
        } else {
          doSnappiiRequest( params, new BaseAsyncHandler<String>() {
              
              @Override 
              public void onSuccess(String xmlConfig) {
                  try {
                      // Config.parse needs an Activity, so this cast requires the instance's
                      // context to be one. A ClassCastException is caught below like any parse
                      // failure and sent to onError.
                      Config config = Config.parse( (Activity)NewSnappiiRequestor.this.context, xmlConfig, 0 );
                      handler.onSuccess( config );
                  } catch( Exception e ) {
                     handler.onError(e);
                  }
              }
              
              @Override 
              public void onError(Exception e) { handler.onError( e ); };
              
          }, true, false);
        }
          
        return res;
    }

	/**
	 * Returns the parsed version result only on the blocking path; with a handler it returns null
	 * and delivers the result later.
	 */
	public AppVersionResult getAppVersion(int appDbId, final AsyncHandler<AppVersionResult> handler) throws IOException {
		Log.d(TAG, "getAppVersion");

        RequestParams params = new RequestParams()
        		.command("getAppVersion")
        		.add("appDbId", appDbId)
                .add("format", "json");
        
        params.add("deviceType", Integer.toString( Utils.getDeviceType() ) );
        AppVersionResult res = null;
        if( handler == null ) {
            String response = SyncCallResult.getStringResult( doSnappiiRequest( params, null ));
  
			// A malformed JSON reply is only logged, so the blocking caller receives null.
			try {
				res = JsonResponseParser.parseAppVersionResponse(response);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
        } else {
          doSnappiiRequest( params, new BaseAsyncHandler<String>() {
              
              @Override 
              public void onSuccess(String response) {
                  try {
                      AppVersionResult result = JsonResponseParser.parseAppVersionResponse(response);
                      handler.onSuccess(result);
                  } catch( Exception e ) {
                     handler.onError(e);
                  }
              }
              
              @Override 
              public void onError(Exception e) { handler.onError( e ); };
              
          }, true, false);
        }
          
        return res;
	}
	
    /**
     * Reads one page of a data source, or an aggregate over it. The request carries paging, the
     * user info block, the owner ID, the where clause, optional server request parameters and the
     * sort order; the reply is parsed against the data source's field definitions.
     */
    public DataSourceSelectResult dataSourceSelect(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) throws IOException,
            IllegalArgumentException {
        Log.d(TAG, "dataSourceSelect");
        SnappiiApplication snappiiApp = SnappiiApplication.getInstance();
        final Config config = SnappiiApplication.getConfig();
        RequestParams params = new RequestParams();
        params.command("listOperation");
        // NONE means a plain row select. Any other function type switches the operation to
        // aggregate and sends the function's string form.
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            params.add("operation", "select");
        } else {
            params.add("operation", "aggregate");
            params.add("function", query.getAggregateFunction().toString());
        }
        params.add("userId", snappiiApp.getUserInfo().getId());
        params.add("appDbId", config.getAppDbId());
        params.add("deviceId", Utils.getDeviceId());
        params.add("datasourceId", query.getDataSourceId());
        params.add("format", "json");
        params.add("start", query.getStart());
        params.add("pageSize", query.getPageSize());
        params.add("info", getUserInfo());
        addOwnerId(params);
        // Captured for the reply step: on both paths every returned item gets this item as its
        // parent.
        final DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();

        // A where clause that cannot be built stops the call with IllegalArgumentException, unlike
        // the request and sort parameters below, whose JSON errors are only logged and dropped.
        try {
            addWhereParam(params, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        try {
            // Each server parameter becomes one name-value pair of a single JSON object, so a
            // later parameter with the same name replaces an earlier one.
            if (query.getRequestParams() != null && !query.getRequestParams().isEmpty()) {
                JSONObject requestParamsJson = new JSONObject();
                for (ServerRequestParam param : query.getRequestParams()) {
                    requestParamsJson.put(param.getName(), param.getValue());
                }
                params.add("requestParams", requestParamsJson.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        List<SortOption> sortOptions = query.getSortOptions();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            try {
                JSONObject orderByClauseJson = new JSONObject();
                // The sort clause is sent wrapped as {"orderBy": ...}, with the formatting left to
                // DataQueryFormatter.
                orderByClauseJson.put("orderBy", DataQueryFormatter.formatSortClause(query));
                params.add("orderBy", orderByClauseJson.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        DataSourceSelectResult dataSourceSelectResult = null;

        if (handler != null) {
            doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // The data source is looked up when the reply arrives, using the config
                        // captured when the call was made.
                        DataSource dataSourceById = config.getDataSourceById(query.getDataSourceId());
                        DataSourceSelectResult dataSourceSelectResult = JsonResponseParser.parseDsResponse(dataSourceById,
                                result, query.getAggregates());
                        for (DatasourceItem item : dataSourceSelectResult.getItems()) {
                            item.setParentItem(parentDataSourceItem);
                        }
                        handler.onSuccess(dataSourceSelectResult);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
                    handler.onError(e);
                }
            });
        } else {
            String resultString = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            DataSource dataSourceById = config.getDataSourceById(query.getDataSourceId());

            // A JSONException from parsing is rethrown as IOException, which the method already
            // declares.
            try {
                dataSourceSelectResult = JsonResponseParser.parseDsResponse(dataSourceById, resultString, query.getAggregates());
            } catch (JSONException e) {
                throw new IOException(e);
            }

            for (DatasourceItem item : dataSourceSelectResult.getItems()) {
                item.setParentItem(parentDataSourceItem);
            }
        }

        return dataSourceSelectResult;
    }

    /**
     * Adds ownerId only when the logged-in user has a non-empty company ID; users without one send
     * no ownerId field at all.
     */
    private void addOwnerId(RequestParams params) {
        SnappiiApplication application = SnappiiApplication.getInstance();
        UserLoginInfo userInfo = application.getUserInfo();

        String companyId = userInfo.getCompanyId();

        if (StringUtils.isNotEmpty(companyId)) {
            params.add("ownerId", companyId);
        }
    }

    /**
     * Builds {"infoParams": [...]}, where each entry is a one-key object such as
     * {"user.emailAddress": ...}. Entries for user name, email, member ID, user type, OS release,
     * device model and language are appended in that order, and the location entries are added
     * only when the app has a location. The infoParams key is put last, so on a JSON error the
     * object comes back without it.
     */
    private JSONObject getUserInfo() {
        JSONObject result = new JSONObject();
        JSONArray info = new JSONArray();
        try {
            UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
            JSONObject userNameObject = new JSONObject();
            userNameObject.put("user.userName", userLoginInfo.getName());
            info.put(userNameObject);

            JSONObject emailObject = new JSONObject();
            emailObject.put("user.emailAddress", userLoginInfo.getEmail());
            info.put(emailObject);

            JSONObject memberIdObject = new JSONObject();
            memberIdObject.put("user.memberId", userLoginInfo.getMemberId());
            info.put(memberIdObject);

            JSONObject userTypeObject = new JSONObject();
            userTypeObject.put("user.userType", userLoginInfo.getUserType());
            info.put(userTypeObject);

            Location currentLoc = SnappiiApplication.getInstance().getLocation();
            if (currentLoc != null) {
                JSONObject locationObject = new JSONObject();
                // Combined "lat,lng" text, for example 51.5 and -0.12 give "51.5,-0.12", followed
                // by the two coordinates as separate numeric entries.
                locationObject.put("user.location", currentLoc.getLatitude() + "," + currentLoc.getLongitude());
                info.put(locationObject);

                JSONObject longitudeObject = new JSONObject();
                longitudeObject.put("user.location.longitude", currentLoc.getLongitude());
                info.put(longitudeObject);

                JSONObject latitudeObject = new JSONObject();
                latitudeObject.put("user.location.latitude", currentLoc.getLatitude());
                info.put(latitudeObject);
            }

            JSONObject versionObject = new JSONObject();
            versionObject.put("device.version", Build.VERSION.RELEASE);
            info.put(versionObject);

            JSONObject modelObject = new JSONObject();
            modelObject.put("device.model", Build.MODEL);
            info.put(modelObject);
            
            JSONObject languageObject = new JSONObject();
            languageObject.put("device.language", Locale.getDefault().getLanguage());
            info.put(languageObject);

            result.put("infoParams", info);

        } catch (JSONException e) {
            Log.e(TAG, "on comiple user info", e);
        }
        return result;
    }

    /**
     * Default entry point for command methods: encrypted and uncompressed.
     */
    public SyncCallResult doSnappiiRequest( RequestParams params, AsyncHandler<String> handler ) throws IOException {
         return doSnappiiRequest(params, handler, true, false);
    }
    
    /**
     * The reply is XML parsed by Category.getCategoriesFromXml, and parse failures go to onError.
     */
    public void getNearbyCategories( String controlId, Integer appDbId, final AsyncHandler<List<Category>> handler ) throws IOException {
        Log.d(TAG, "getNearbyCategories");
        
        RequestParams paramsBuilder = new RequestParams()
            .command("getNearbyCategories")
            .add( "controlId",  controlId )
            .add( "appDbId", appDbId );

        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {
            
                            @Override public void onSuccess(String result) {
                                try {
                                    List<Category> categories = Category.getCategoriesFromXml(result);
                                    handler.onSuccess(categories);
                                } catch( Exception e ) {
                                    handler.onError( e );
                                }
                            }
        
                            @Override public void onError(Exception e) { handler.onError( e ); }; 
            
        };

        doSnappiiRequest( paramsBuilder, parsedHandler );

    }
   
    /**
     * Builds a nearby-search URL from the current location. With no location, getLatitude throws
     * NullPointerException, which the catch turns into handler.onError before any request is made.
     */
    public void getBusinessesListFromGoogle(String businessQuery, AsyncHandler<List<Business>> handler) {
        Location location = SnappiiApplication.getInstance().getLocation();
        String url;
        try {
            url = GoogleLocalSearch.getNearByUrl(location.getLatitude(), location.getLongitude(), businessQuery);
        } catch (Exception e) {
            handler.onError(e);
            return;
        }
        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String result) throws UnsupportedEncodingException {
                return GoogleLocalSearch.getBusinessesList(result);
            }
        });
    }
   
    /**
     * Single-page web search delivered through the handler. The query is URL-encoded as UTF-8
     * before it goes into the URL.
     */
    public void getSiteFromGoogle(String query, AsyncHandler<List<Business>> handler) {
        String url = "";
        try {
            url = GoogleLocalSearch.getWebSearchUrl(URLEncoder.encode(query, "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String result) {
                return GoogleLocalSearch.getResultsByGoogleSearch(result);
            }
        });
    }

    /**
     * Runs an unencrypted GET with no extra parameters and feeds the body to the given parser,
     * whose exceptions go to onError. Errors thrown while starting the request are only logged, so
     * the handler gets no callback for them.
     */
    private void doGoogleSearch(final AsyncHandler<List<Business>> handler, String url, final GoogleLocalSearch.SearchResultParser resultParser) {
        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    List<Business> businesses = resultParser.parse(result);
                                    handler.onSuccess(businesses);
                                } catch (Exception e) {
                                    handler.onError(e);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                handler.onError(e);
                            }

        };
        try {
            doGetRequest(url, null, parsedHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Blocking web search that makes several requests to collect more results than one page
     * returns. A null result means only that the query could not be encoded.
     */
    public List<Business> getSiteFromGoogle(String query) {
        List<Business> businesses = null;

        String encode;
        try {
            encode = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return businesses;
        }
        String url = GoogleLocalSearch.getWebSearchUrl(encode);

        businesses = new ArrayList<Business>();

        // do requests with pagination for extend number of results
        for (int i = 0; i < 4; i++) {
            try {
                // start takes the values 0, 4, 8 and 12 on the four passes, and each page's
                // results are appended after the previous ones.
                String newUrl = url + "&start=" + (i * 4);

                // A null handler makes doGetRequest block on the thread pool and return the body
                // directly.
                String result = doGetRequest(newUrl, null, null);
                businesses.addAll(GoogleLocalSearch.getResultsByGoogleSearch(result));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // returns the results collected so far
                return businesses;
            }
        }

        return businesses;
    }
    
    /**
     * Asks the processor for the businesses of a control. start 0 with Integer.MAX_VALUE as page
     * size puts them all in one reply, so no second page is requested; coordinates are added only
     * when a location is known.
     */
    public void getNearbyList( String controlId, final AsyncHandler<List<Business>> handler) throws IOException {
        
        Location location = SnappiiApplication.getInstance().getLocation();
        
        RequestParams paramsBuilder = new RequestParams()
            .command("getBusinesses")
            .add("controlId", controlId)
            .add("appId", SnappiiApplication.getConfig().getAppId())
            .add("start",0)
            .add("pageSize",Integer.MAX_VALUE );
        
        if( location != null ) {
           paramsBuilder.add("latitude", location.getLatitude())
                        .add("longitude", location.getLongitude()); 
        }
        
        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {
                            
                            @Override public void onSuccess(String result) {
                                try {
                                    // The XML parser returns a wrapper object, and only its
                                    // business list is passed on.
                                    List<Business> businesses = Business.getBusinessesFromXml(result).getBisnesses();
                                    handler.onSuccess( businesses ); 
                                } catch( Exception e ) {
                                    handler.onError( e );
                                }
                                
                            } 
        
                            @Override  public void onError(Exception e) { handler.onError( e ); }; 
        };

        doSnappiiRequest( paramsBuilder, parsedHandler );
          
    }

    /**
     * Fetches place details using the business's stored Google reference, then passes the business
     * and the reply body to addInfoToBusiness and delivers what it returns. Errors thrown while
     * starting the request are only logged.
     */
    public void getBusinessDetailsFromGoogle(final Business business, final AsyncHandler<Business> handler) {
        String url = GoogleLocalSearch.getPlaceDetailsUrl(business.getGoogleReference());

        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    handler.onSuccess(GoogleLocalSearch.addInfoToBusiness(business, result));
                                } catch (Exception e) {
                                    handler.onError(e);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                handler.onError(e);
                            }
        };
        try {
            doGetRequest(url, null, parsedHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The wrapper is built on the caller's handler and overrides only onSuccess, so errors take
     * BaseAsyncHandler's own path; the reply string is passed on unchanged.
     */
    public void getForgotPassword( final String email, AsyncHandler<String> handler ) throws IOException {
        RequestParams paramsBuilder = new RequestParams()
            .command("forgotPassword")
            .add("email", email)
            .add("appId", SnappiiApplication.getConfig().getAppId());
        
        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>(handler) {
                            
                            @Override 
                            public void onSuccess(String result) {
                                try {
                                    handler.onSuccess( result );
                                } catch( Exception e ) {
                                    handler.onError( e );
                                }
                            } 
            
        };
         
        doSnappiiRequest( paramsBuilder, parsedHandler );

    }

    
    
    /**
     * Registers a user together with the current location, app ID and device ID. Each optional
     * profile field is sent only when it is non-null.
     */
    public SyncCallResult signupUser( String email, String name, String pass, String companyId, String company, String companySize, String phoneNumber, String jobTitle, String memberId, String custom, final AsyncHandler<UserLoginInfo> handler ) throws IOException {
      
        // -91 and -181 lie outside the valid latitude and longitude ranges; they are sent when the
        // app has no location.
        String latitude = "-91";
        String longitude = "-181";
        
        
        Location location = SnappiiApplication.getInstance().getLocation();
        if (location != null ){
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
        }

        String appId = SnappiiApplication.getConfig().getAppId();
        String deviceId = Utils.getDeviceId();

        RequestParams paramsBuilder = new RequestParams()
            .command("addUser")
            .add("format", "json" )
            .add("email", email)
            .add("password", pass )
            .add("latitude", latitude )
            .add("longitude", longitude )
            .add("appId", appId)
            .add("deviceId", deviceId );

        if (companyId != null ) paramsBuilder.add("companyId", companyId );
        if (company != null ) paramsBuilder.add("company", company );
        if (name != null ) paramsBuilder.add("name", name );
        if (companySize != null ) paramsBuilder.add("companySize", companySize );
        if (phoneNumber != null ) paramsBuilder.add("phoneNumber", phoneNumber );
        if (jobTitle != null ) paramsBuilder.add("jobTitle", jobTitle );
        if (memberId != null ) paramsBuilder.add("memberId", memberId );
        if (custom != null ) paramsBuilder.add("custom", custom );

        
        SyncCallResult res = null;
        // With a handler the parsed UserLoginInfo goes to it and null is returned; with a null
        // handler the call blocks and returns the raw result.
        if ( handler != null ) {
            res = doSnappiiRequest( paramsBuilder, new BaseAsyncHandler<String>() {
                
                @Override 
                public void onSuccess(String result) {
                    UserLoginInfo info = UserLoginInfo.parseFromString(result);
                    handler.onSuccess( info ); 
                }
                
                @Override 
                public void onError(Exception e) { handler.onError( e ); }; 
                
            });
        } else {
            res = doSnappiiRequest( paramsBuilder, null );
        }
        return res;
        
    }
    
    /**
     * Makes no request and returns an empty string when the current user is the EMPTY_USER marker;
     * the comparison is by identity, so only that exact object counts. With a handler it also
     * returns an empty string and reports the reply later; without one it blocks and returns the
     * reply, or the error text if the call failed.
     */
    public String removeUser( final AsyncHandler<String> handler ) throws IOException {
        
        SnappiiApplication application = SnappiiApplication.getInstance();
        UserLoginInfo currentUserInfo = application.getUserInfo();
        String res = "";
        if (  currentUserInfo == SnappiiApplication.EMPTY_USER ) {
            return res;            
        }
        
        RequestParams paramsBuilder = new RequestParams().command("removeUser")
           .add("userId", currentUserInfo.getId())
           .add("format", "json" );
       
        
        if ( handler != null ) {
            doSnappiiRequest( paramsBuilder, new BaseAsyncHandler<String> () {
                
                @Override 
                public void onSuccess(String result) {
                    handler.onSuccess( result ); 
                }
                
                @Override 
                public void onError(Exception e) { handler.onError( e ); }; 
                
            });
        } else {
            res = SyncCallResult.getStringResult( doSnappiiRequest( paramsBuilder, null ) );
        }
        
        return res;
    }

    /**
     * Every field is added even when null. getStringParams drops null values when building the
     * query, so a null field is simply absent from the request.
     */
    public void getUpdateUser( Integer userId, String newEmail, String newName, String newPassword, String oldPassword, final AsyncHandler<UserLoginInfo> handler ) throws IOException {
        RequestParams paramsBuilder = new RequestParams()
            .command("updateUser")
            .add( "userId",  userId )
            .add( "newEmail",  newEmail )
            .add( "newName",  newName )
            .add( "newPassword",  newPassword )
            .add( "oldPassword",  oldPassword )
            .add( "format", "json" );
        
        AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>() {
                            
                            @Override public void onSuccess(String result) {
                                UserLoginInfo info = UserLoginInfo.parseFromString(result);
                                handler.onSuccess(info);
                            } 
        
                            @Override  public void onError(Exception e) { handler.onError(e );};  
    
        };
        
        doSnappiiRequest( paramsBuilder, parsedHandler );
    }

    /**
     * total is a one-element array that the XML parser fills; total[0] is passed to the handler
     * together with the list as a Pair.
     */
    public void getListItems(String listId, int page, final AsyncHandler<Pair<List<SListItem>, Integer>> handler) throws IOException {
        RequestParams params = new RequestParams()
            .command("getListData")
            .add("listId", listId)
            .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
            .add("start", page);
        
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override public void onSuccess(String result) {
                int[] total = new int[1];
                List<SListItem> list = SListItem.getListItemsFromXML(result, total);
                handler.onSuccess(new Pair<List<SListItem>, Integer>(list, total[0]));
            }

            @Override public void onError(Exception e) {
                handler.onError(e);

            }
        });
    }

    /**
     * Fetches deals from the first item onward. loggedUserId is added only when someone is logged
     * in, which is judged by identity against EMPTY_USER.
     */
    public void getNotifications( final AsyncHandler<List<SDealValue>> handler ) throws IOException {
        Config config = SnappiiApplication.getConfig();
        RequestParams params = new RequestParams()
            .command("getDeals")
            .add("appId", config.getAppId())
            .add("start", 0)
            .add("format", "json")
            .add("deviceId", Utils.getDeviceId());

        
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if( userInfo != SnappiiApplication.EMPTY_USER ) {
            params.add("loggedUserId", userInfo.getId());
        }
        
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override public void onSuccess(String result) {
                List<SDealValue> list = SDealValue.getDealsFromJson(result);
                handler.onSuccess(list);                 
            }

            @Override public void onError(Exception e) {
                handler.onError(e);                 
            }
        });
    }

    /**
     * The reply is parsed into a QuestionsResult by JsonResponseParser, and transport errors go
     * straight to the caller.
     */
    public void getQuestions(int start, final AsyncHandler<QuestionsResult> handler) throws IOException {
        RequestParams params = new RequestParams()
        .command("getQuestions")
        .add("appId", SnappiiApplication.getConfig().getAppId())
        .add("start", start);

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override public void onSuccess(String result) {
                QuestionsResult questionsResult = JsonResponseParser.parseQuestionsResult(result);
                handler.onSuccess(questionsResult);
            }

            @Override public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * The Question is built locally: its ID comes from the reply, the text from the argument, and
     * the user's name and the current time from the device.
     */
    public void addQuestion(final String text, final AsyncHandler<Question> handler) throws IOException {
        RequestParams params = new RequestParams()
        .command("addQuestion")
        .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
        .add("appId", SnappiiApplication.getConfig().getAppId())
        .add("text", text);
        
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override public void onSuccess(String result) {
                // Strips the fixed wrapper tags, so "<question><id>42</id></question>" becomes
                // "42" and parses as 42; any other reply shape makes parseInt throw
                // NumberFormatException.
                String questionId = result.replace("<question><id>", "").replace("</id></question>", "");
                
                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());
                
                Question question = new Question();
                question.setId(Integer.parseInt(questionId));
                question.setText(text);
                question.setDate(Utils.formatDateToLocalString(new Date(), "datetime"));
                question.setUser(user);
                
                handler.onSuccess(question);
            }

            @Override public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Blocking call that returns validResponse only, so a failed call gives an empty string
     * instead of the error text, and a null result also gives an empty string.
     */
    public String getReviews(String storeName, double storeLat, double storeLng, int page) throws IOException {
        RequestParams params = new RequestParams()
        .add("cmd", "getReviews")
        .add("storeName", storeName)
        .add("storeType", "physical")
        .add("latitude", storeLat)
        .add("longitude", storeLng)
        .add("start", page)
        .add("format", "json");
        
        SyncCallResult syncCallResult = doSnappiiRequest(params, null);
        return syncCallResult == null ? "" : syncCallResult.validResponse;
    }

    /**
     * Posts a rating and text for a physical store identified by name and coordinates; the reply
     * string goes to the handler unchanged.
     */
    public void addReview(Integer userId, float rating, String text, String storeName, double latitude, double longitude, AsyncHandler<String> handler) throws IOException {
        RequestParams params = new RequestParams()
        .add("cmd", "addReview")
        .add("storeType", "physical")
        .add("userId", userId)
        .add("rating", rating)
        .add("text", text)
        .add("storeName", storeName)
        .add("latitude", latitude)
        .add("longitude", longitude)
        .add("format", "json");
        
        doSnappiiRequest(params, handler);
    }

    /**
     * The reply is XML parsed by Response.getResponsesFromXml.
     */
    public void getResponses(int questionId, final AsyncHandler<List<Response>> handler) throws IOException {
        RequestParams params = new RequestParams()
        .command("getResponses")
        .add("questionId", questionId);
        
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override public void onSuccess(String result) {
                List<Response> responsesFromXml = Response.getResponsesFromXml(result);
                handler.onSuccess(responsesFromXml);
            }

            @Override public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    public void addResponse(int questionId, final String text, final AsyncHandler<Response> handler) throws IOException {
        RequestParams params = new RequestParams()
        .command("addResponse")
        .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
        .add("questionId", questionId)
        .add("text",  text );
        
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override public void onSuccess(String result) {                
                // As in addQuestion, the fixed tags "<response><id>" and "</id></response>" are
                // stripped, but the ID is kept as a string, so no number parsing happens here.
                String responseId = result.replace("<response><id>", "").replace("</id></response>", "");

                Response response = new Response();
                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());               
                response.setId(responseId);
                response.setText(text);
                response.setDate(Utils.formatDateToLocalString(new Date(), "datetime"));
                response.setUser(user);
                handler.onSuccess(response);
            }

            @Override public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Sends a filled form, with each FormInput value serialised as JSON under data. With a handler
     * the return is an empty string, since the async path yields a null result; without one it is
     * the reply or the error text.
     */
    public String submitForm(FormAction action, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType, AsyncHandler<String> handler) throws IOException {

        Config config = SnappiiApplication.getConfig();
        RequestParams paramsBuilder = new RequestParams()
                .command("submitForm")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("formId", formValue.getControlId())
                .add("userReportType", userChosenReportType.ordinal())
                .add("userId",  SnappiiApplication.getInstance().getUserInfo().getId())
                .add("codeVersion", CODE_VERSION);

        checkAndAddSubscriptionFlag(paramsBuilder);

        try {
            JSONObject data = new JSONObject();
            JSONArray dataArray = new JSONArray();
            // Values that are empty, or whose control is not a FormInput, are left out of the
            // submitted data.
            for (SValue value : formValue.getValues()) {
                if (value.isEmpty()) {
                    continue;
                }
                String controlId = value.getControlId();

                SnappiiButton control = config.getControlById(controlId);
                if (control instanceof FormInput) {
                    JSONObject obj = value.toJson();
                    dataArray.put(obj);
                }
            }
            data.put("data", dataArray);
            paramsBuilder.add("data", data);
        } catch (Exception e) {
            handler.onError(e);
        }

        return SyncCallResult.getStringResult(doSnappiiRequest(paramsBuilder, handler));
    }

    /**
     * Adds isSubscriber only when the app offers a monthly or yearly subscription; its value is
     * true when either one has been bought.
     */
    private void checkAndAddSubscriptionFlag(RequestParams paramsBuilder) {
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig != null &&
                (StringUtils.isNotBlank(purchaseConfig.getMonthlySubscription()) || StringUtils.isNotBlank(purchaseConfig.getYearlySubscription()))) {
            paramsBuilder.add("isSubscriber", PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased());
        }
    }

    /**
     * Submits PDF form data whose image entries are sent as file attachments. formId is added only
     * when controlId is not blank.
     */
    public SyncCallResult submitPdfForm(String controlId, String formUrl, JsonArray dataArray, AsyncHandler<String> handler) throws IOException {
        Config config = SnappiiApplication.getConfig();
        RequestParams paramsBuilder = new RequestParams()
                .command("pdfFormSubmit")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("userReportType", 0)
                .add("userId",  SnappiiApplication.getInstance().getUserInfo().getId())
                .add("file", formUrl);

        checkAndAddSubscriptionFlag(paramsBuilder);

        if (StringUtils.isNotBlank(controlId)) {
            paramsBuilder.add("formId", controlId);
        }

        String attachedFile = "AttachedFile";
        int attachedFiles = 0;

        JsonArray resultDataArray = new JsonArray();
        for (JsonElement jsonEl : dataArray) {
            JsonObject jsonObj = jsonEl.getAsJsonObject();
            // For an image entry the local file is attached under a generated key and the entry's
            // value is replaced by that key: the first image becomes AttachedFile0, the second
            // AttachedFile1. The entries are changed in place, so the caller's dataArray is
            // modified too.
            if (jsonObj.has("type") && jsonObj.get("type").getAsString().equals("image")) {
                String path = jsonEl.getAsJsonObject().get("value").getAsString();
                if (StringUtils.isEmpty(path)) {
                    // Image entries with an empty path are dropped from the data entirely rather
                    // than sent with an empty value.
                    continue;
                }

                if (path.startsWith("file:")) {
                    // A file: URI is turned into a plain path so File can open it.
                    path = Uri.parse(path).getPath();
                }

                File file = new File(path);
                // File values bypass the encryption in doSnappiiRequest and go out as binary
                // multipart parts.
                paramsBuilder.add(attachedFile + String.valueOf(attachedFiles), file);
                jsonEl.getAsJsonObject().remove("value");
                jsonEl.getAsJsonObject().addProperty("value", attachedFile + String.valueOf(attachedFiles));
                attachedFiles++;
            }
            resultDataArray.add(jsonEl);
        }

        JsonObject data = new JsonObject();
        data.add("data", resultDataArray);
        paramsBuilder.add("data", data);

        return doSnappiiRequest(paramsBuilder, handler);
    }

    /**
     * Replaces local media paths in a value map with remote URLs before a row is added or updated.
     * Only fields whose type is image, audio or video are touched, and values that already start
     * with http are skipped.
     */
    private void uploadImages(int dataSourceId, Map<String, String> values) throws IOException {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        for (Entry<String, String> dsValue : values.entrySet()) {
            String fieldId = dsValue.getKey();
            // Every key must be a field of the data source, because getFieldById is called for
            // each entry before the type check.
            String fieldType = dataSource.getFieldById(fieldId).getFieldType();
            if ("image".equals(fieldType) || "audio".equals(fieldType) || "video".equals(fieldType)) {
                String path = dsValue.getValue();

                if (StringUtils.isEmpty(path)) {
                    Log.d(TAG, "Uploading image path is empty");
                    continue;
                }

                if (path.startsWith("http")) {
                    continue;
                }

                if (path.startsWith("file:")) {
                    path = Uri.parse(path).getPath();
                }

                ContentType contentType = ContentType.UNKNOWN;
                if ("image".equals(fieldType)) {
                    contentType = ContentType.IMAGE;
                } else if ("audio".equals(fieldType)) {
                    contentType = ContentType.AUDIO;
                } else if ("video".equals(fieldType)) {
                    contentType = ContentType.VIDEO;
                }

                // Blocking upload under the offline control's path. The returned URL is written
                // back through the map entry, so the caller's map holds the URL afterwards.
                String newPath = uploadFile(path, "offline", contentType, null);
                dsValue.setValue(newPath);
            }
        }
    }

    /**
     * Blocking dispatcher by query type. Add and update upload their media first, so their values
     * already hold remote URLs when sent; remove uses the blocking path of dataSourceRemove, and
     * any other query type is rejected.
     */
    public DataSourceOperationResult performQuery(DataQueryBase query) throws IOException {
        DataSourceOperationResult result;

        if (query instanceof AddDataQuery) {
            uploadImages(query.getDataSourceId(), ((AddDataQuery) query).getValues());
            result = dataSourceAdd((AddDataQuery) query);
        } else if (query instanceof RemoveDataQuery) {
            result = dataSourceRemove((RemoveDataQuery) query, null);
        } else if (query instanceof UpdateDataQuery) {
            uploadImages(query.getDataSourceId(), ((UpdateDataQuery) query).getNewValues());
            result = dataSourceUpdate((UpdateDataQuery) query);
        } else {
            throw new IllegalArgumentException("Invalid type of query");
        }

        return result;
    }

    /**
     * Blocking update. setClause is the new values as JSON, and the where clause is attached only
     * when the query has where items, so an update without them carries no whereClause.
     */
    public DataSourceUpdateResult dataSourceUpdate(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        Config config = SnappiiApplication.getConfig();

        JSONObject setClause = new JSONObject(query.getNewValues());
        try {
            RequestParams params = new RequestParams()
                    .command("listOperation")
                    .add("operation", "update")
                    .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                    .add("appDbId", config.getAppDbId())
                    .add("setClause", setClause.toString())
                    .add("datasourceId", query.getDataSourceId())
                    .add("deviceId", Utils.getDeviceId())
                    .add("info", getUserInfo())
                    .add("format", "json");

            if (!query.getWhereItems().isEmpty()) {
                addWhereParam(params, query);
            }
            addOwnerId(params);

            String response = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            // The success flag and the affected primary keys are read from the same reply; a
            // JSONException from either marks the result failed.
            result.setSuccess(JsonResponseParser.isDataSourceDeleteUpdateSuccess(response));
            result.setAffectedPrimaryKeys(JsonResponseParser.parseAffectedPrimaryKeys(response));

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Blocking call to a named server-side operation on a data source, with fieldMap and
     * inputControlsMap sent as two separate JSON objects. An unparseable reply gives a result with
     * success false instead of an exception.
     */
    public DataSourceCustomCommandResult executeCustomListOperation(String operationName, int dataSourceId, HashMap<String, String> fieldMap, Map<String, String> inputControlsMap) throws IOException {
        Config config = SnappiiApplication.getConfig();
        int appDbId = config.getAppDbId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getId();
        String deviceId = Utils.getDeviceId();

        JSONObject setClause = new JSONObject(fieldMap);
        JSONObject inputClause = new JSONObject(inputControlsMap);

        RequestParams params = new RequestParams().add(P_CMD, "listCustomOperation").add("operation", operationName).add("userId", userId).add("appDbId", appDbId)
                .add("datasourceId", dataSourceId).add("setClause", setClause.toString()).add("inputClause", inputClause.toString())
                .add("deviceId", deviceId).add("info", getUserInfo()).add("format", "json");

        String resultString = SyncCallResult.getStringResult(doSnappiiRequest(params, null));

        DataSourceCustomCommandResult commandResult = null;

        try {
            commandResult = JsonResponseParser.parseCustomDatasourceCommandResult(resultString);
        } catch (JSONException jsonEx) {
            Log.e(TAG, jsonEx.getMessage(), jsonEx);
            commandResult = new DataSourceCustomCommandResult();
            commandResult.setSuccess(false);
        }

        return commandResult;
    }

    /**
     * Blocking add of one row. The values become a JSON setClause; a value that cannot be put is
     * logged and skipped, so the row is still sent without it.
     */
    public DataSourceAddResult dataSourceAdd(AddDataQuery query) throws IOException {
        DataSourceAddResult dataSourceAddResult = null;
        Config config = SnappiiApplication.getConfig();
        String deviceId = Utils.getDeviceId();

        RequestParams params = new RequestParams()
                .command("listOperation").add("operation", "add").add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("appDbId", config.getAppDbId())
                .add("datasourceId", query.getDataSourceId())
                .add("deviceId", deviceId)
                .add("format", "json");
        addOwnerId(params);
        JSONObject setClause = new JSONObject();

        Map<String, String> newValues = query.getValues();
        for (Entry<String, String> entry : newValues.entrySet()) {
            try {
                setClause.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        params.add("setClause", setClause.toString());

        Log.d(TAG, params.toString());
        String result = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        Log.d(TAG, result);
        try {
            // An unparseable reply gives a result with success false instead of an exception.
            dataSourceAddResult = JsonResponseParser.parseDsAddResult(result);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            dataSourceAddResult = new DataSourceAddResult();
            dataSourceAddResult.setSuccess(false);
        }
        return dataSourceAddResult;
    }

    /**
     * Deletes the rows matching the query's where clause. With a handler the method returns null
     * and the result arrives later, parsed by parseDsRemoveResult; without one it blocks and
     * builds the result itself from the success flag and the affected keys.
     */
    public DataSourceRemoveResult dataSourceRemove(RemoveDataQuery query, final AsyncHandler<DataSourceRemoveResult> handler)
            throws IOException, IllegalArgumentException {
        DataSourceRemoveResult removeResult = null;
        String deviceId = Utils.getDeviceId();
        final Config config = SnappiiApplication.getConfig();
        Log.d(TAG, "dataSourceRemove");
        SnappiiApplication snappiiApp = SnappiiApplication.getInstance();
        RequestParams params = new RequestParams();
        params.command("listOperation");
        params.add("operation", "delete");
        params.add("userId", snappiiApp.getUserInfo().getId());
        params.add("appDbId", config.getAppDbId());
        params.add("deviceId", deviceId);
        params.add("datasourceId", query.getDataSourceId());
        params.add("format", "json");
        addOwnerId(params);

        try {
            // A where clause that cannot be built is thrown as IllegalArgumentException before
            // anything is sent.
            addWhereParam(params, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        if (handler != null) {
            doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourceRemoveResult r = JsonResponseParser.parseDsRemoveResult(result);
                        handler.onSuccess(r);
                    } catch (JSONException e) {
                        // Sends a parse error through this wrapper's own onError, which forwards
                        // it to the caller.
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });

        } else {
            String resultString = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            removeResult = new DataSourceRemoveResult();

            try {
                removeResult.setSuccess(JsonResponseParser.isDataSourceDeleteUpdateSuccess(resultString));
                removeResult.setAffectedPrimaryKeys(JsonResponseParser.parseAffectedPrimaryKeys(resultString));
            } catch (JSONException e) {
                Log.e(TAG, "on dataSource remove", e);
                removeResult.setSuccess(false);
            }
        }
        return removeResult;
    }

    /**
     * Sends a local file to a data source with operation multipleadd, and the field mapping goes
     * as uploadTemplate. The request is sent only when a handler is given. JSON errors in the
     * mapping and IOException from sending are printed, not reported to the handler.
     */
    public void uploadDocument(final SDataUploadValue dataUploadValue, int dataSourceId, final AsyncHandler<String> handler) {

        String deviceId = Utils.getDeviceId();
        final Config config = SnappiiApplication.getConfig();
        Log.d(TAG, "uploadDocument");
        SnappiiApplication snappiiApp = SnappiiApplication.getInstance();
        RequestParams params = new RequestParams();
        params.command("listOperation");
        params.add("operation", "multipleadd");
        params.add("datasourceId", dataSourceId);
        params.add("appDbId", config.getAppDbId());
        params.add("addType", dataUploadValue.getAddType());
        params.add("userId", snappiiApp.getUserInfo().getId());
        params.add("deviceId", deviceId);
        params.add("info", getUserInfo());
        File file = new File(dataUploadValue.getLoadedPath());
        params.add("file", file);

        try {
            addDataMappingParam(params, dataUploadValue.getFieldsMapping());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (handler != null) {
            try {
                doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handler.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.onError(e);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the mapping key by key into a JSONObject and adds it as uploadTemplate;
     * doSnappiiRequest later sends it in its toString form.
     */
    private void addDataMappingParam(RequestParams params, HashMap<String, String> dataMapping) throws JSONException {
        JSONObject dataMappingObject = new JSONObject();
        for (Entry<String, String> dataMappingItem : dataMapping.entrySet()) {
            dataMappingObject.put(dataMappingItem.getKey(), dataMappingItem.getValue());
        }

        params.add("uploadTemplate", dataMappingObject);
    }

    /**
     * Adds whereClause as {"where": [...]} only when the query formats at least one clause; an
     * empty array leaves the parameter out.
     */
    private void addWhereParam(RequestParams params, DataQueryWithWhere query) throws JSONException {
        JSONObject whereClause = new JSONObject();
        JSONArray whereClausesArray = query.formatWhereClauses();
        if (whereClausesArray.length() > 0) {
            whereClause.put("where", whereClausesArray);

            params.add("whereClause", whereClause);
        }
    }

    /**
     * Reports recorded actions for the user ID saved in preferences, or -1 when none is stored.
     */
    public void postActions(String actions) throws IOException {
        int userId = PreferencesDelegate.getUserSettings().getInt("userid", -1);
        String appId = SnappiiApplication.getConfig().getAppId();
        RequestParams params = new RequestParams()
                .command("postActions")
                .add("actions", actions)
                .add("appId", appId)
                .add("deviceId", Utils.getDeviceId())
                .add("userId", userId);
        if (SnappiiApplication.getInstance().isPreview()) {
            params.add("testedAppId", "YOUR_TESTED_APP_ID");
        }
        
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                // HTTP errors reported by the server are only logged; any other failure goes to
                // the base handler's onError.
                if( e instanceof SHttpException ) {
                    Log.e( TAG, "postActions:" + e.getMessage() );
                } else {
                    super.onError(e);
                } 
            }
        }); 
    }

    /**
     * Asks the server to render the given items into a PDF report, and either email it or return a
     * link. User tags in the address and in the message are replaced with the current user's
     * values before sending.
     */
    public void sendDataItemsPDF(List<DatasourceItem> dataItemList, AdvancedControl advancedControl, String reportFileName, boolean sendEmail, final AsyncHandler<String> handler) throws IOException, JSONException {
        String email = UserLoginInfo.replaceUserTags(advancedControl.getEmailAddress(), SnappiiApplication.getInstance().getUserInfo());

        int emailFormatValue;
        // An email format of 0 defers to the control's sharing format when one is set; otherwise
        // the control's own format is sent, even when it is 0.
        if (advancedControl.getEmailFormat() == 0 && advancedControl.getEmailFormatForSharingFromApp().isPresent()) {
            emailFormatValue = advancedControl.getEmailFormatForSharingFromApp().get();
        } else {
            emailFormatValue = advancedControl.getEmailFormat();
        }

        RequestParams params = new RequestParams()
                .command("sendDataItemsPDF")
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("datasourceId", advancedControl.getDataSourceId())
                .add("email", email)
                .add("emailFormat", emailFormatValue)
                .add("sendEmail", sendEmail)
                .add("includeUserInfo", advancedControl.getIncludeUserInfoToShare())
                .add("format", "json");

        if (advancedControl.hasPdfReportTemplate()) {
            params.add("pdfReportTemplateId", advancedControl.getPdfReportTemplateId());
        }

        // A report file name is sent only when emailing.
        if (StringUtils.isNotEmpty(reportFileName) && sendEmail) {
            params.add("reportFileName", reportFileName);
        }

        if (StringUtils.isNotBlank(advancedControl.getSharingBinding())) {
            // The sharing binding is JSON text and is re-wrapped as {"sharingBindings": ...}. Text
            // that is not valid JSON makes JsonParser throw here, before any request is made.
            JsonElement sharingBindings = new JsonParser().parse(advancedControl.getSharingBinding());
            JsonObject bindingData = new JsonObject();
            bindingData.add("sharingBindings", sharingBindings);
            params.add("bindingData", bindingData);
        }

        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            params.add("userId", userInfo.getId());
        }

        if (StringUtils.isNotBlank(advancedControl.getSubject())) {
            params.add("subject", advancedControl.getSubject());
        }

        if (StringUtils.isNotBlank(advancedControl.getMessage())) {
            String message = UserLoginInfo.replaceUserTags(advancedControl.getMessage(), userInfo);
            params.add("message", message);
        }

        String data = getDataItems(dataItemList, advancedControl.getDataSourceId());
        params.add("data", data);

        AsyncHandler<String> responseHandler = new BaseAsyncHandler<String>(handler) {
            @Override
            public void onSuccess(String result) {
                try {
                    // Without email the reply is parsed for a link, and the link is what the
                    // caller receives; with email the raw reply is passed on.
                    if (!sendEmail) {
                        String url = JsonResponseParser.parseLinkResponse(result);
                        super.onSuccess(url);
                    } else {
                        super.onSuccess(result);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
            }
        };

        // responseHandler is wrapped once more in a plain BaseAsyncHandler, and then
        // doSnappiiRequest adds its own decrypting wrapper around that.
        doSnappiiRequest(params, new BaseAsyncHandler<String>(responseHandler));
    }

    /**
     * Serialises items as {"dataItems": [{"fields": [{name, type, value}, ...]}, ...]}, visiting
     * fields in the data source's order and skipping fields for which an item has no value.
     */
    private String getDataItems(List<DatasourceItem> dataItemList, int dataSourceId) throws JSONException {
        List<DataField> dataFields = SnappiiApplication.getConfig().getDataSourceById(dataSourceId).getFields();

        JSONObject dataJson = new JSONObject();
        JSONArray dataItems = new JSONArray();

        for (DatasourceItem dataItem : dataItemList) {
            Map<String, SValue> valueMap = dataItem.getValues();
            JSONObject fields = new JSONObject();
            JSONArray fieldsArray = new JSONArray();

            for (DataField dataField : dataFields) {
                String fieldId = dataField.getId();

                if (valueMap.containsKey(fieldId)) {
                    SValue value = valueMap.get(fieldId);
                    String fieldType = "text";

                    JSONObject fieldJson = new JSONObject();

                    // Each value kind gets its own type and text: a location as "lat,lng"; a
                    // calendar with its format, used both as the type and for formatting the date;
                    // an image as its path; anything else as text via toString.
                    if (value instanceof SLocationValue) {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", "location");
                        fieldJson.put("value", ((SLocationValue)value).getLatitude() + "," + ((SLocationValue)value).getLongitude());
                    } else if (value instanceof SCalendarValue) {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", ((SCalendarValue)value).getFormat());

                        // An unset calendar is sent with an empty value rather than being skipped.
                        if (((SCalendarValue)value).getCalendar() != null) {
                            Date date = ((SCalendarValue)value).getCalendar().getTime();
                            fieldJson.put("value", Utils.formatDateToLocalString(date, ((SCalendarValue)value).getFormat()));
                        } else {
                            fieldJson.put("value", "");
                        }
                    } else if (value instanceof SImageValue) {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", "image");

                        String path = ((SImageValue)value).getPath();
                        if (path == null) {
                            path = "";
                        }
                        fieldJson.put("value", path);

                    } else {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", fieldType);
                        fieldJson.put("value", value.toString());
                    }

                    fieldsArray.put(fieldJson);
                }
            }

            fields.put("fields", fieldsArray);
            dataItems.put(fields);
        }

        dataJson.put("dataItems", dataItems);

        return dataJson.toString();
    }

    /**
     * Blocking upload straight to cloud storage. The key is the config's upload path for the
     * control and content type, then a fresh GUID and the file's extension: extension jpg gives
     * <path><guid>.jpg, and a file without an extension gets no dot.
     */
    public String uploadFile(String localPath, String controlId, ContentType type, UploadProgressListener listener) throws IOException {
        Config config = SnappiiApplication.getConfig();
        File localFile = new File(localPath);

        String fileKey = config.getUploadPath(controlId, type) + Utils.Guid();
        String extension = IOUtils.getFileExtension(localFile);
        if (StringUtils.isNotBlank(extension)) {
            fileKey += ("." + extension);
        }

        // Returns the URL AwsWrapper gives for the stored object; the processor server is not
        // involved in this upload.
        URL url = AwsWrapper.getInstance(context).uploadFile(config.getBucketName(), fileKey, localFile, listener);
        android.util.Log.d(TAG, "amazon image url: " + url.toString());
        return url.toString();
    }

    /**
     * Reads the whole file into memory and sends it Base64-encoded as a text parameter. Unlike
     * File parameters, it is therefore carried inside the encrypted request field.
     */
    @Deprecated
    public String uploadDocumentToStorage(String localPath, String documentType, String cloudStorage, final AsyncHandler<String> handler) throws Exception {
        String url = null;
        RequestParams params = new RequestParams();
        params.add(P_CMD, "uploadDocumentToStorage")
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("docType", documentType)
                .add("cloudStorage", cloudStorage)
                .add("format", "json")
                .add("file", Base64.encodeToString(Files.toByteArray(new File(localPath)), Base64.DEFAULT));

        // With a handler it returns null and delivers the URL later; without one it blocks and
        // returns the URL, throwing if the reply does not report Success.
        if (handler != null) {
            doSnappiiRequest(params, new BaseAsyncHandler<String>(handler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        String urlFromResponse = getUrlFromDocumentUploadResponse(result);
                        super.onSuccess(urlFromResponse);
                    } catch (Exception e) {
                        super.onError(e);
                    }
                }
            });
        } else {
            String responseString = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            url = getUrlFromDocumentUploadResponse(responseString);
        }
        return url;
    }

    /**
     * Sends the file as a binary part. The reply must be <result>URL</result>, which
     * getUrlFromImageUploadResponse unwraps.
     */
    @Deprecated
    public String uploadImage(String localPath, final AsyncHandler<String> handler) throws IOException {
        String url = null;
        File localFile = new File(localPath);
        RequestParams params = new RequestParams()
                .command("uploadRawImage");
        params.add("file", localFile);

        if (handler != null) {
            doSnappiiRequest(params, new BaseAsyncHandler<String>(handler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        String urlFromResponse = getUrlFromImageUploadResponse(result);
                        super.onSuccess(urlFromResponse);
                    } catch (Exception e) {
                        super.onError(e);
                    }
                }

            });
        } else {
            String responseString = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            url = getUrlFromImageUploadResponse(responseString);
        }
        return url;
    }

    public void getLocalizableStrings(Integer appDbId, final AsyncHandler<Map<String, String>> handler) throws IOException {
        RequestParams params = new RequestParams()
                .command("getLocalizableStrings")
                .add("appDbId", appDbId);

        doSnappiiRequest(params, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String response) {
                HashMap<String, String> map = new HashMap<String, String>();

                // The reply is JSON wrapped in fixed tags and is cut out by length:
                // <strings>{"k":"v"}</strings> loses its first 9 and last 10 characters, leaving
                // {"k":"v"}. A blank body between the tags gives an empty map.
                int prefixLength = "<strings>".length();
                int suffixLength = "</strings>".length();
                int responseLength = response.length();

                String jsonString = response.substring(prefixLength, responseLength - suffixLength);
                if (StringUtils.isNotBlank(jsonString)) {
                    JsonObject jsonObject = (JsonObject) new JsonParser().parse(jsonString);
                    for (Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                        // Each value is read with getAsString, so every value must be a JSON
                        // primitive; a nested object or array throws.
                        map.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }

                handler.onSuccess(map);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Fetches the first 25 QR codes for the current app state and the given device, and parses the
     * XML reply with DOM.
     */
    public void getQRCodes(Integer appDbId, String deviceId, final AsyncHandler<List<QRCode>> handler) {
        Config config = SnappiiApplication.getConfig();
        String appState = config.getAppState();

        RequestParams params = new RequestParams()
                .command("getQRCodes")
                .add("appState", appState)
                .add("appDbId", appDbId)
                .add("deviceId", deviceId)
                .add("start", 0)
                .add("pageSize", 25);

        try {
            doSnappiiRequest(params, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document document = documentBuilder.parse(new ByteArrayInputStream(result.getBytes()));
                        NodeList qrCodes = document.getElementsByTagName("qrCode");
                        int codeCount = qrCodes.getLength();

                        List<QRCode> codes = new ArrayList<QRCode>();
                        for (int codeIndex = 0; codeIndex < codeCount; codeIndex++) {
                            QRCode code = new QRCode();
                            // Only children named tag and content are read, each through its first
                            // child's text; an empty element makes getFirstChild return null, and
                            // the whole parse then fails into onError.
                            NodeList nodes = qrCodes.item(codeIndex).getChildNodes();

                            int nodeCount = nodes.getLength();
                            for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
                                Node item = nodes.item(nodeIndex);
                                String nodeName = item.getNodeName();
                                if ("tag".equals(nodeName)) {
                                    code.setTag(item.getFirstChild().getNodeValue());
                                } else if ("content".equals(nodeName)) {
                                    code.setContent(item.getFirstChild().getNodeValue());
                                }
                            }

                            codes.add(code);
                        }
                        handler.onSuccess(codes);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (Exception e) {
            // Errors thrown while sending go to the same handler, so this method declares no
            // exception.
            handler.onError(e);
        }
    }

    /**
     * A null qrCodeId is sent as an empty string; a null value would otherwise be dropped and the
     * parameter would be missing.
     */
    public void getCoupon( String qrCodeId, String redeem, final AsyncHandler<String> handler) {
        Config config = SnappiiApplication.getConfig();
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();

        RequestParams params = new RequestParams()
                .command("getCoupon")
                .add("qrCodeId", (qrCodeId == null ? "" : qrCodeId) )
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", currentUserInfo.getId());

        try {
            doSnappiiRequest(params, handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Same parameters as getCoupon, sent under scanCoupon. A null handler blocks and returns the
     * reply or the error text; otherwise null is returned.
     */
    public String scanCoupon(String qrCodeId, String redeem, AsyncHandler<String> handler) throws IOException {
        String couponResult = null;
        Config config = SnappiiApplication.getConfig();
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();

        RequestParams params = new RequestParams()
                .command("scanCoupon")
                .add("qrCodeId", (qrCodeId == null ? "" : qrCodeId) )
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", currentUserInfo.getId());

        if (handler == null) {
            couponResult = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        } else {
            try {
                doSnappiiRequest(params, handler);
            } catch (Exception e) {
                handler.onError(e);
            }
        }
        return couponResult;
    }

    /**
     * Expects {"response": {"result": "Success", "url": ...}}. Any other result throws an
     * Exception whose message is the raw reply.
     */
    public String getUrlFromDocumentUploadResponse(String rawResponse) throws Exception  {
        JsonElement jsonElement = new JsonParser().parse(rawResponse);
        JsonObject responseRoot = jsonElement.getAsJsonObject().get("response").getAsJsonObject();

        if (!responseRoot.get("result").getAsString().equals("Success")) {
            throw new Exception(rawResponse);
        }

        return responseRoot.get("url").getAsString();
    }

    /**
     * Accepts only a non-blank reply that starts with <result> and ends with </result>, so
     * <result>abc</result> gives abc; anything else throws IOException carrying the reply.
     */
    public String  getUrlFromImageUploadResponse(String result) throws IOException {
        String prefix = "<result>";
        String suffix = "</result>";
        if (!StringUtils.isNotBlank(result) || !result.startsWith(prefix) || !result.endsWith(suffix)) {
            throw new IOException(result);
        }

        return result.substring(prefix.length(), result.length() - suffix.length());
    }

    /**
     * Common send path for processor commands. It changes params itself by adding platform,
     * appState and useCompression, so a RequestParams object sent twice keeps these entries.
     */
    private SyncCallResult doSnappiiRequest( RequestParams params, AsyncHandler<String> handler, boolean isEncrypted, boolean isCompressed ) throws IOException {

        // platform is set to 2 on every call, replacing any value the caller set.
        params.add("platform", 2);
        Config config = SnappiiApplication.getConfig();
        if ( config != null ) {
            String appState = config.getAppState();
            // appState is added only when a config exists and its state is non-empty.
            if( appState.length() > 0 ) {
                params.add("appState", appState);            
            }
        }
        if (isCompressed) {
            params.add("useCompression", "true");
        }
    
        // only the command is logged, parameters may contain passwords and answers tokens
        final String command = params.getCommand();
        Log.i(TAG, "doSNappiiRequest " + command);
        
        String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        // Every command goes to RequestProcessor.ashx under the processor URL the application
        // holds at the time of the call.
        String url = processorUrl + "/RequestProcessor.ashx";
        
        Uri.Builder requestUriBuilder = Uri.parse( url ).buildUpon();
        
        // All non-file values are written into the URL query first, and that query string is what
        // gets encrypted below.
        params.addToUri(requestUriBuilder);

        Uri requestUri = requestUriBuilder.build();
        if( isEncrypted ) {
            // the whole query goes encrypted in a single parameter, files are sent as they are
            RequestParams encryptedParams = new RequestParams();
            // The encoded query, for example cmd=login&format=json, is encrypted as one value.
            // params is then replaced by this new map, so only request and any File or InputStream
            // values reach PostRequest.
            encryptedParams.add( "request", Encryptor.Encrypt( requestUri.getEncodedQuery() ) );
            
            for( Entry<String,Object> pair : params.getParams().entrySet() ) {
                String key = pair.getKey();
                Object value = pair.getValue();
                if( value instanceof File || value instanceof InputStream ) {
                    encryptedParams.add(key, value);
                }
            }
            
            params = encryptedParams;

            Uri.Builder encryptedBuilder = requestUri.buildUpon();
            // The query is cleared so that the plain values no longer travel in the URL.
            encryptedBuilder.clearQuery();
            requestUri = encryptedBuilder.build();
            
        }
        
        SyncCallResult result;
        if (  handler != null ) {
            AsyncHandler<String> parsedHandler = new BaseAsyncHandler<String>(handler)   {

                                @Override
                                public void onSuccess(String result)  {
                                    try { 
                                        // Runs on the main thread, since PostRequest posts its
                                        // callbacks there. The body is decoded and decrypted
                                        // before the token check and before the caller's handler
                                        // sees it.
                                        result = decodeAndDecryptSnappiiResponse( result, isEncrypted, isCompressed);
                                        // An expired-token reply reaches the caller as
                                        // AuthenticationTokenExpiredException through onError,
                                        // never through onSuccess.
                                        if( JsonResponseParser.parseError(result) == ErrorCode.TOKEN_EXPIRED ) {
                                            onError(new AuthenticationTokenExpiredException());
                                        } else {
                                            Log.i(TAG,"doSnappiiRequest async result  "+command);
                                            super.onSuccess(result);
                                        }
                                    } catch( Exception ex ) {
                                        Log.e( TAG, ex.getMessage(), ex );
                                        onError(ex);
                                    }
                                }

                                @Override
                                public void onError( Exception e ) {
                                    Log.e(TAG,"doSnappiiRequest async error  "+e.getMessage(), e);
                                    super.onError( e );
                                }

            };
            // execute() uses AsyncTask's default executor, and the async path returns null at
            // once.
            new PostRequest(httpClient, requestUri.toString(), params, parsedHandler).execute();
            result = null;
        } else {
            
            try {
                // Blocking path: the task runs on the thread pool and get() waits for it. Using
                // the pool rather than execute() keeps the wait from queuing behind tasks on the
                // default serial executor, which would never finish if the caller were itself one
                // of those tasks. Interruption and task failures are rethrown as IOException, with
                // the cause unwrapped when there is one.
                result = new PostRequest(httpClient, requestUri.toString(), params, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (ExecutionException e) {
                throw new IOException(e.getCause() != null ? e.getCause() : e);
            }
            
            // Error text and a valid body go through the same decoding, since getStringResult
            // picks whichever of the two the result holds.
            final String stringResult = decodeAndDecryptSnappiiResponse(SyncCallResult.getStringResult(result), isEncrypted, isCompressed);

            if (JsonResponseParser.parseError(stringResult) == ErrorCode.TOKEN_EXPIRED) {
                // The raw reply is shown as a toast on the main thread, and then the blocking
                // caller gets AuthenticationTokenExpiredException.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, stringResult, Toast.LENGTH_LONG).show());
                throw new AuthenticationTokenExpiredException();
            }

            // The decoded text is stored back into the field it came from. A null result, from a
            // transport failure or an unreadable body, is returned as null, and callers using
            // getStringResult then see an empty string.
            if (result != null) {
                if( result.hasError() ) {
                   result.errorMessage = stringResult; 
                } else {
                   result.validResponse = stringResult;
                }
            }
               
            
            Log.i(TAG,"doSnappiiRequest sync result  \""+command+"\"");
        }
        
        return result;
        
    }
    
    /**
     * Fire-and-forget: both callbacks ignore the outcome.
     */
    @SuppressWarnings("unused")
    public void sendLogToServer(String text) throws IOException {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "log")
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("userId", currentUserInfo.getId())
                .add("text", text);

        doSnappiiRequest(params, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                // Do nothing
            }

            @Override
            public void onError(Exception e) {
                // Do nothing
            }
        });
    }

    // Method for executing start OAuth request
    public String startOAuth(int dataSourceId) throws IOException {
        // Blocking call that returns the authentication URL JsonResponseParser extracts from the
        // JSON reply.
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "startOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", dataSourceId)
                .add("userId", currentUserInfo.getId())
                .add("format", "json");

        String response = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        return JsonResponseParser.parseAuthenticationUrl(response);
    }

    // Method for executing logout OAuth request
    @SuppressWarnings("unused")
    public String logoutOAuth(int dataSourceId) throws IOException {
        // Blocking call that returns the reply or error text unparsed; no format field is sent.
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "logoutOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", dataSourceId)
                .add("userId", currentUserInfo.getId());

        return SyncCallResult.getStringResult(doSnappiiRequest(params, null));
    }

    /**
     * Blocking call that returns the raw JSON reply, or the error text when the call failed, for
     * the caller to parse.
     */
    public String getAmazonCognitoToken() throws IOException {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "getAmazonToken")
              .add("deviceId", Utils.getDeviceId())
              .add("userId", currentUserInfo.getId())
              .add("format", "json");

        return SyncCallResult.getStringResult(doSnappiiRequest(params, null));
    }
    
    /**
     * Reverses the server's encoding in a fixed order: URL-decode, then decrypt, then decompress
     * when the reply is compressed. A failing step is logged and the text from the step before is
     * returned, so a caller can receive undecrypted text without an exception; null passes through
     * unchanged.
     */
    public static String  decodeAndDecryptSnappiiResponse( String result, boolean isEncrypted, boolean isCompressed) {
            if( result != null )     {
                try { 
                    result = URLDecoder.decode(result, "UTF-8" );
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                
                if( isEncrypted ) {
                    try {
                        if( isCompressed ) {
                          result = Decompressor.decompress(Encryptor.decrypt(result));
                        } else {
                          result = Encryptor.decryptToString(result);
                        }
                    } catch (Exception e) {
                       Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        return result;
    }
    
    /**
     * Unencrypted POST to any URL. params must not be null, since PostRequest iterates over them.
     * With no handler the call blocks on the thread pool and returns the body or the error text.
     */
    public String doPostRequest( String url, RequestParams params, AsyncHandler<String> handler ) throws ExecutionException, InterruptedException {
        PostRequest postRequest = new PostRequest(httpClient, url, params, handler);
        String stringResult = null;
        
        if ( handler == null )  {
            SyncCallResult result = postRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            stringResult = SyncCallResult.getStringResult( result  );
        } else {
            postRequest.execute();
        }
        
        return stringResult;
    }

    /**
     * Unencrypted GET, with params appended as a query when given. With no handler it returns the
     * body, or null on failure; with a handler it returns null and the callback comes from
     * onPostExecute.
     */
    public String doGetRequest( String url, RequestParams params, AsyncHandler<String> handler ) throws ExecutionException, InterruptedException {
        GetRequest getRequest = new GetRequest(httpClient, url, params, handler);
        String result = null;
        if ( handler == null )  {
            result = getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } else {
            getRequest.execute();
        }
        
        return result;
    }

    /**
     * Like doGetRequest, but the blocking result is URL-decoded and decrypted; a handler receives
     * the raw body.
     */
    public String doEncodedGetRequest( String url, RequestParams params, AsyncHandler<String> handler ) throws ExecutionException, InterruptedException {
        GetRequest getRequest = new GetRequest(httpClient, url, params, handler);
        String result = null;
        if ( handler == null )  {
            result = getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            result =  NewSnappiiRequestor.decodeAndDecryptSnappiiResponse(result, true, false);
        } else {
            getRequest.execute();
        }

        return result;
    }

    /**
     * Closes the shared client in a background task, so a main-thread caller does not wait for the
     * close. getSharedInstance keeps returning this instance afterwards.
     */
    public void destroy() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                httpClient.close();
                return null;
            }

        };
        task.execute();
        
    }

    /**
     * Sends several queries in one packageRequest call. Each query is keyed by an ID, and
     * parsePackedRequestResult uses the same map to split the reply back into per-query results.
     */
    public DataSourcePackedRequestResult dataSourcePackedRequest(final Map<String, DataQueryBase> queryIdMap,
            final BaseAsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        DataSourcePackedRequestResult packedResult = null;
        SnappiiApplication snappiiApp = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();
        RequestParams params = new RequestParams();
        params.add(P_CMD, "packageRequest")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("userId", snappiiApp.getUserInfo().getId())
                .add("format", "json");
        addOwnerId(params);

        try {
            addQueriesToPackedParam(params, queryIdMap);
        } catch (JSONException e) {
            // A query that cannot be serialised stops the call with IllegalArgumentException; the
            // JSONException is not kept as its cause.
            throw new IllegalArgumentException("Cannot add query");
        }

        if (handler != null) {
            doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourcePackedRequestResult packedRequestResult = JsonResponseParser.parsePackedRequestResult(queryIdMap,
                                result);
                        handler.onSuccess(packedRequestResult);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
                    handler.onError(e);
                }
            });
        } else {
            String resultString = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            try {
                packedResult = JsonResponseParser.parsePackedRequestResult(queryIdMap, resultString);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return packedResult;
    }

    /**
     * Each entry becomes the query's own JSON plus id and cmd listOperation, so ID "a" adds
     * "id":"a". The commands follow the map's iteration order.
     */
    private void addQueriesToPackedParam(RequestParams params, Map<String, DataQueryBase> queryIdMap) throws JSONException {
        JSONObject commandsJsonObject = new JSONObject();
        JSONArray commandsJsonArray = new JSONArray();
        for (String commandId : queryIdMap.keySet()) {
            DataQueryBase query = queryIdMap.get(commandId);
            JSONObject queryObject = query.toJson();
            queryObject.put("id", commandId);
            queryObject.put(P_CMD, "listOperation");
            commandsJsonArray.put(queryObject);
        }
        commandsJsonObject.put("commands", commandsJsonArray);
        params.add("commands", commandsJsonObject);
    }

    /**
     * Delivers only the link parsed from the JSON reply. An IOException while sending is logged,
     * and the handler gets nothing.
     */
    public void getReportLink(String reportId, AsyncHandler<String> asyncHandler) throws Exception {
        RequestParams params = new RequestParams();
        params.command("getReportLink")
                .add("reportId", reportId)
                .add("format", "json");

        try {
            doSnappiiRequest(params, new BaseAsyncHandler<String>(asyncHandler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        String link = JsonResponseParser.parseLinkResponse(result);
                        super.onSuccess(link);
                    } catch (Exception e) {
                        super.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Outcome of a blocking request: either validResponse holds the body, or the error fields
     * describe the failure. The fields are public and are written by PostRequest and
     * doSnappiiRequest.
     */
    public static class SyncCallResult {
        public SHttpException exception = null;
        public int errorCode = 0;
        public String errorMessage = "";
        public String validResponse = "";

        public static String getStringResult( SyncCallResult result ) {
            // null counts as an empty reply. An error result yields its message, which can be
            // empty when only errorCode or exception is set.
            return result == null ? "" : ( result.hasError() ? result.errorMessage : result.validResponse );
        }
     
        public boolean hasError() {
            // Any one of a non-blank message, a non-zero code or an exception marks the result as
            // failed.
            return StringUtils.isNotBlank(errorMessage) || errorCode != 0 || exception != null;
        }
    }
    
    /**
     * Parameter map keyed by name, where adding a name twice keeps the last value. Being a
     * HashMap, it has no fixed order, so the order of fields in the query and body can vary.
     */
    public static class RequestParams {
        private final Map<String, Object> params = new HashMap<String, Object>();
        
        public RequestParams command( String value ) {
            params.put(P_CMD, value);
            return this;
        }
        
        public String getCommand() {
            return (String) params.get(P_CMD);
        }
        
        public RequestParams add( String name, String value ) {
            params.put(name, value);
            return this;
        }
        
        /**
         * Booleans are stored as the text "true" or "false".
         */
        public RequestParams add( String name, Boolean value ) {
            params.put(name, value.toString());
            return this;
        }
        
        /**
         * Other values are kept as objects: File and InputStream values become binary parts, and
         * everything else is sent as its toString().
         */
        public RequestParams add( String name, Object value ) {
            params.put(name, value);
            return this;
        }
        
        /**
         * Null values and File or InputStream values are left out, so only text values reach the
         * URL and the encrypted query.
         */
        private Map<String,String> getStringParams() {
            Map<String, String> strParams = new HashMap<String, String>();
            for( Entry<String,Object> pair : params.entrySet() ) {

                String key = pair.getKey();
                Object value = pair.getValue();
                if( value != null && !(value instanceof File || value instanceof InputStream) ) {
                    strParams.put(key, value.toString());
                }
            }
            return strParams;
        }
        
        /**
         * Returns the live map, not a copy; doSnappiiRequest and PostRequest read it directly.
         */
        public Map<String, Object> getParams() {
            return params;
        }
        
        /**
         * appendQueryParameter percent-encodes each key and value.
         */
        public void addToUri(Uri.Builder uriBuilder) {
            Map<String, String> stringParams = getStringParams();
            for( String key : stringParams.keySet() ) {
                uriBuilder.appendQueryParameter(key, stringParams.get(key));                           
            }
        }
        
        /**
         * Renders the text parameters as one encoded query, such as cmd=login&start=0, in map
         * order; GET URLs and logging use it.
         */
        @Override
        public String toString() {
            Uri.Builder uri = new Uri.Builder();
            addToUri(uri);
            return uri.build().getEncodedQuery();
            
        }
       
    }
    
    /**
     * One multipart POST on a background thread. With a handler it reports through callbacks
     * posted to the main looper and returns null; without one it returns a SyncCallResult for
     * get() to collect.
     */
    private static class PostRequest extends AsyncTask<Void, Void, SyncCallResult> {

        private final AsyncHandler<String> handler;
        private final HttpClient client;
        private final String uri;
        private final RequestParams params;

        public PostRequest(HttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
            this.handler = handler;
            this.client = client;
            this.uri = uri;
            this.params = params;
        }
        
        /**
         * Maps the URL's file extension to a MIME type through MimeTypeMap, returning null when
         * there is no known type.
         */
        public static String getMimeType(String url) {
            String type = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
            }
            return type;
        }
        
        @Override
        protected SyncCallResult doInBackground(Void... none) {
            HttpPost httpRequest = new HttpPost(uri);
            // Whether a handler exists decides every later branch: async outcomes go out as posted
            // callbacks, blocking ones as the return value.
            final boolean isAsync = handler != null;

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

            for (Map.Entry<String, Object> stringObjectEntry : params.getParams().entrySet()) {
                String key = stringObjectEntry.getKey();
                Object value = stringObjectEntry.getValue();

                // Entries with a blank key or a null value are logged and skipped, not sent.
                if (StringUtils.isNotBlank(key) && value != null) {
                    if (value instanceof File) {
                        multipartEntityBuilder.addBinaryBody(key, (File) value);
                    } else if (value instanceof InputStream) {
                        multipartEntityBuilder.addBinaryBody(key, (InputStream) value);
                    } else {
                        multipartEntityBuilder.addTextBody(key, value.toString());
                    }
                } else {
                    Log.e(TAG, "NULL in key name: " + params.toString());
                }
            }

            httpRequest.setEntity(multipartEntityBuilder.build());
            String requestString = httpRequest.toString();
            Log.d(TAG, requestString);

            // Callbacks are posted to the main looper, so handlers run on the main thread even
            // though the reply is read here in the background.
            final Handler threadHandler = new Handler(Looper.getMainLooper());
            SyncCallResult result;
            try {
                result = client.execute(httpRequest, new ResponseHandler<SyncCallResult>() {
                    @Override
                    public SyncCallResult handleResponse(HttpResponse httpResponse) throws IOException {
                        final StatusLine statusLine = httpResponse.getStatusLine();
                        final int statusCode = statusLine.getStatusCode();
                        SyncCallResult syncCallResult = new SyncCallResult();
                        // Any status other than 200 is an error. The body is first parsed as an
                        // XML error description, and if that yields nothing the HTTP reason phrase
                        // is used.
                        if (statusCode != 200) {
                            String reasonPhrase = statusLine.getReasonPhrase();

                            try {
                                SHttpException e = SHttpException.parseXml(httpResponse.getEntity().getContent());

                                if (e == null) {
                                    e = new SHttpException(reasonPhrase);
                                }
                                
                                e.setHttpCode(statusCode);
                                
                                // Blocking callers get the server's own code and message rather
                                // than the HTTP status, which is kept on the exception.
                                if( !isAsync ) {
                                    syncCallResult.errorCode = e.getSnappiiCode();
                                    syncCallResult.errorMessage = e.getSnappiiMessage();
                                    syncCallResult.exception = e;
                                    return syncCallResult;
                                }
                                final SHttpException finalException = e;
                                threadHandler.post(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           PostRequest.this.handler.onError(finalException);
                                                       }
                                                   });
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                                // If even the error body cannot be read, the HTTP status becomes
                                // the error code and the reason phrase the message.
                                if( !isAsync ) {
                                    SHttpException sHttpException = new SHttpException(reasonPhrase);
                                    sHttpException.setSnappiiCode(statusCode);
                                    sHttpException.setSnappiiMessage(reasonPhrase);
                                    syncCallResult.errorCode = statusCode;
                                    syncCallResult.errorMessage = reasonPhrase;
                                    syncCallResult.exception = sHttpException;
                                    return syncCallResult;
                                }
                                
                                threadHandler.post(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           PostRequest.this.handler.onError(ex);
                                                       }
                                                   });
                            }
                         } else {
                              try {
                                  // BasicResponseHandler reads the body as a string.
                                  final String result = new BasicResponseHandler().handleResponse(httpResponse);
                                  
                                  if( !isAsync ) {
                                      syncCallResult.validResponse = result;
                                      return syncCallResult;
                                  }
                                  
                                  threadHandler.post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             PostRequest.this.handler.onSuccess(result);
                                                         }
                                                     });
                              } catch (final Exception ex) {
                                  // A body that cannot be read is reported to an async handler; a
                                  // blocking caller falls through and receives null.
                                  if ( isAsync ) {
                                      threadHandler.post(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 PostRequest.this.handler.onError(ex);
                                                             }
                                                         });
                                  }
                              }
                              
                              
                         }                          
                          
                         // null here means either the async case, whose outcome was already
                         // posted, or a blocking read failure.
                         return null;

                    }
                });
            } catch (IOException | IllegalStateException error) {
                // Transport failures are posted to an async handler, and both modes then return
                // null.
                Log.e(TAG, error.getMessage(), error);
                if( isAsync ) {
                    threadHandler.post(new Runnable() {
                                           @Override
                                           public void run() {
                                               PostRequest.this.handler.onError(error);
                                           }
                                       });
                }

                result = null;
            }
            return result;
        }    

    }

    /**
     * Plain GET with redirects followed. The body is returned from doInBackground, and a failure
     * is kept in error for onPostExecute.
     */
    private static class GetRequest extends AsyncTask<Void, Void, String> {

        private final AsyncHandler<String> handler;
        private final HttpClient client;
        private final String uri;
        private final RequestParams params;
        private Exception error;

        public GetRequest(HttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
            this.handler = handler;
            this.client = client;
            this.uri = uri;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = uri;

            if (this.params != null) {
                String p = this.params.toString();
                // Appends params with & when the URL already has a query and with ? otherwise, so
                // x?a=1 plus b=2 gives x?a=1&b=2.
                url += (url.indexOf('?') != -1 ? '&' : '?');
                url = url + p;
            }

            HttpParams httpParams = new BasicHttpParams();
            HttpClientParams.setRedirecting(httpParams, true);

            HttpGet httpRequest = new HttpGet(url);
            httpRequest.setParams(httpParams);

            Log.d(TAG, "GET: " + url);

            String result = null;
            try {
                result = client.execute(httpRequest, new BasicResponseHandler());
            } catch (Exception error) {
                Log.e(TAG, error.getMessage(), error);
                this.error = error;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread. A body takes precedence over an error, and if the body is
            // null and no error was stored, no callback runs.
            if (response != null && handler != null) {
                handler.onSuccess(response);
            } else if (error != null && handler != null) {
                handler.onError(error);
            }
        }

        public AsyncHandler<String> getHandler() {
            return handler;
        }
    }            

}
