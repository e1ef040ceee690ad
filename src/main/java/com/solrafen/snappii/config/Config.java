package com.solrafen.snappii.config;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.common.base.Optional;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.RecordQuality;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.paypal.PaypalSettings;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An app's configuration: app settings, colours, data sources, bottom tabs and every control, found by id.
 * <p>
 * The backend's getAppConfigExt answers one JSON object (sizes are in design units, scaled to the screen
 * by {@link #parse}; keys marked ? may be left out):
 * <pre>
 * {"appId": "GUID", "appDbId": 1001, "appState"?: "", "requestProcessorUrl"?: "http://host:port",
 *  "memberType"?: "everyone" | "ownerAssigned", "defaultLoginFormId"?: "", "defaultSignUpFormId"?: "",
 *  "bucketName"?: "", "uploadFolder"?: "apps/1001", "showPoweredBy"?: false, "signUpEnabled"?: true,
 *  "designWidth"?: 320, "designHeight"?: 480, "initTextSize"?: 14,
 *  "backgroundColor"?, "foregroundColor"?, "listBackgroundColor"?, "listAltBackgroundColor"?, "listTextColor"?:
 *      "#RRGGBB" or "#AARRGGBB",
 *  "buttonTheme"?: {"textColor": "#FFFFFF", "backgroundColor": "#3F51B5", "translucent": false},
 *  "paypal"?: {as PaypalSettings.fromJson reads}, "purchase"?: {as PurchaseConfig.fromJson reads},
 *  "dataSources"?: [{as the DataSource constructor reads}, ...],
 *  "tabs": [control, ...],        the bottom tabs in order, each a form (title = tab title, image = tab icon)
 *  "controls"?: [control, ...]}   controls reached only by id (login or sign-up forms ...)
 * </pre>
 * A control: {"type": ..., "id": "unique in the app", "frame"?: {"left", "top", "width", "height"},
 * "title"?, "image"? (URL), "fontName"?, "fontStyle"?, "fontSize"?, "colorTheme"?: {as buttonTheme},
 * "autoMoveIfHidden"?, "tableInputId"?, "modes"?: [1, 2] (form modes it shows in; all when left out),
 * "defaultValue"?, "enableFormula"?, "showFormula"?, "controls"?: [child control, ...]}, plus the keys of
 * its type:
 * <ul>
 * <li>form: "pages": [[control, ...], ...], "pageTitles"?, "formId"?, "frameType"?: BUTTON_VIEW (a button
 * that opens the form) | FRAMED_VIEW | FULLSCREEN_VIEW, "actions"?: [{as the FormAction constructor reads}],
 * "showMessages"?, "useInvisibleFormMode"?, "reload"?, "parentKey"?, "calculator"?, "percent"?,
 * "submitButtonOnEachPage"?, "showSubmitButton"?, "showClearButton"?, "showResetButton"?,
 * "submitButtonLabel"?, "submitStartedMessage"?, "successfulSubmitMessage"?, "actionAfterSubmit"?:
 * Close | Reset | Clear | none, "enableFormReportSharing"?, "formReportSharingMode"?: always | save |
 * byUserChoice | byInputChoice | saveOptionalView | none, "reportDialogText"?, "booleanInputForChoiceId"?,
 * "allowUserChooseFormat"?, "updateFilter"?: search options, "updateSort"?: sort options, "autoFill"?:
 * {"dataSourceId", "filter"?: search options, "sort"?: sort options}. The search and sort options are
 * those of {@link ParsingUtils}.</li>
 * <li>pdfForm: the form keys and those PdfFormControl reads.</li>
 * <li>text: "dataType"?: text | number | email | phone | url | password | date | time | datetime,
 * "fieldId"?, "placeHolder"?, "sendDataCopy"?, "userField"? (LoginSignUpInput).</li>
 * <li>boolean: "booleanType"?: default | checkbox, "yesLabel"?, "noLabel"?, "yesImage"?, "noImage"?,
 * "yesValue"?, "noValue"?, "fieldId"?.</li>
 * <li>choice: the keys MultipleChoiceList reads, "fieldId"?, "placeHolder"?, "userField"?.</li>
 * <li>radioGroup: one radio option, with the keys RadioGroup reads and "fieldId"?; the options sharing a
 * webParamName make one group, and an option's title is its label and the value it gives the group.</li>
 * <li>photo: "fieldId"?, "allowMemos"?. video: "fieldId"?, "recordQuality"?: low | medium | high,
 * "maxDuration"? (seconds), "thumbnailFieldId"?. youtube: "youTubeEmbedCode"?, "urlFieldId"?.</li>
 * <li>location: "fieldId"?, "addressParameterName"?, "latitudeParameterName"?, "longitudeParameterName"?,
 * "includeMapImage"?, "mapImageParameterName"?. code: "fieldId"?, "codeType"?: qr | bar | all,
 * "parameterImageName"?.</li>
 * <li>fileUpload: "dataSourceId", "formulaFields"?: [{"id", "fieldId", "formula"}].</li>
 * <li>table: "dataSourceId", "detailForm": the form that edits one row, "cellHeight"?, "cellControls"?.</li>
 * <li>list, tableSelection: "dataSourceId", "cellControls", "cellWidth"?, "cellHeight"?, "listDetail"?: a form,
 * "allowEdit"?, "allowDelete"?, "listSearchOptions"?, "listSortOptions"?, "searchFields"?: [field id, ...] (the
 * fields of the list's advanced search), "emailAddress"?, "emailFormat"?,
 * "emailFormatForSharingFromApp"?, "includeUserInfoToShare"?, "pdfReportTemplateId"?, "sharingBinding"?
 * (any JSON), "subject"?, "message"?; tableSelection also "inputMode"?: single | multiple,
 * "rightCheckBox"?, "submitDataSourceId".</li>
 * <li>audio: "url"?, "urlFieldId"?, "showStopButton"?, "showSeekBar"?, "showElapsedTime"?.</li>
 * <li>search: "searchType"?: web | business, "showOnlineSwitch"?, "showSearchBar"? (Yes | No),
 * "forceResultMatch"?, "websiteUrl"?.</li>
 * <li>calculate: "calculatedFields": [control id, ...]. getDirections: "locationFieldId".</li>
 * <li>calculatedField, dsCalculatedField: the keys CalculatedField and DSCalculatedField read.</li>
 * <li>postFacebook, postTwitter: "textFieldId"?, "postText"?. rss: "url"?, "urlFieldId"?, "tabId"?, "tabType"?.</li>
 * <li>every other type is a plain SnappiiButton with the common keys: label (text or image only), image,
 * submit, clear, reset, login, signup, logout, removeAccount, forgotPassword, addToContact, addToFavorites,
 * questions (opens the app's questions and answers), and any other name for a button that opens its children
 * as a form.</li>
 * </ul>
 * Every form input (text, boolean, choice, radioGroup, photo, video, location, code, fileUpload, table) also
 * takes "parameterName"? and "required"?.
 */
public class Config {

    /**
     * A configured colour.
     */
    public static class ColorValue {
        private final int argb;

        public ColorValue(int argb) {
            this.argb = argb;
        }

        /**
         * "#RRGGBB" (opaque) or "#AARRGGBB".
         */
        public static ColorValue parse(String text) {
            String hex = text.startsWith("#") ? text.substring(1) : text;
            long value = Long.parseLong(hex, 16);
            if (hex.length() == 6) {
                value |= 0xFF000000L;
            } else if (hex.length() != 8) {
                throw new IllegalArgumentException("Bad colour: " + text);
            }
            return new ColorValue((int) value);
        }

        static ColorValue fromJson(JsonElement el, ColorValue defaultColor) {
            return el == null || el.isJsonNull() ? defaultColor : parse(el.getAsString());
        }

        /**
         * The colour as an Android colour int.
         */
        public int toColor() {
            return argb;
        }
    }

    private static final ColorValue WHITE = new ColorValue(0xFFFFFFFF);
    private static final ColorValue BLACK = new ColorValue(0xFF000000);

    private String appId = "";
    private Integer appDbId;
    private String appState = "";
    private String requestProcessorUrl = "";
    private String memberType = "";
    private String defaultLoginFormId = "";
    private String defaultSignUpFormId = "";
    private String bucketName = "";
    private String uploadFolder = "";
    private boolean showPoweredBy;
    private boolean signUpEnabled = true;
    private double scaleX = 1;
    private double scaleY = 1;
    private int initTextSize = 14;
    private ColorValue backgroundColor = WHITE;
    private ColorValue foregroundColor = BLACK;
    private ColorValue listBackgroundColor = WHITE;
    private ColorValue listAltBackgroundColor = new ColorValue(0xFFF2F2F2);
    private ColorValue listTextColor = BLACK;
    private ControlTheme buttonTheme = new ControlTheme(WHITE, new ColorValue(0xFF3F51B5), false);
    private PaypalSettings paypalSettings;
    private PurchaseConfig purchaseConfig;
    private final Map<Integer, DataSource> dataSources = new LinkedHashMap<Integer, DataSource>();
    private final Map<String, SnappiiButton> controls = new HashMap<String, SnappiiButton>();
    private final List<SnappiiButton> tabs = new ArrayList<SnappiiButton>();

    /**
     * Reads the config text (see the class comment). Frames and sizes are scaled from the design size to
     * the activity's screen: scaleX = screen width / designWidth, scaleY = (screen height - reservedHeight)
     * / designHeight.
     *
     * @param reservedHeight pixels of the screen height that the host keeps for its own bars
     * @throws RuntimeException (JsonParseException, IllegalArgumentException ...) on a text that is not a
     *                          valid config
     */
    public static Config parse(Activity activity, String text, int reservedHeight) {
        JsonObject root = new JsonParser().parse(text).getAsJsonObject();
        Config config = new Config();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        config.scaleX = metrics.widthPixels / getDouble(root, "designWidth", 320);
        config.scaleY = (metrics.heightPixels - reservedHeight) / getDouble(root, "designHeight", 480);

        config.appId = getString(root, "appId", "");
        config.appDbId = root.get("appDbId").getAsInt();
        config.appState = getString(root, "appState", "");
        config.requestProcessorUrl = getString(root, "requestProcessorUrl", "");
        config.memberType = getString(root, "memberType", "");
        config.defaultLoginFormId = getString(root, "defaultLoginFormId", "");
        config.defaultSignUpFormId = getString(root, "defaultSignUpFormId", "");
        config.bucketName = getString(root, "bucketName", "");
        config.uploadFolder = getString(root, "uploadFolder", "apps/" + config.appDbId);
        config.showPoweredBy = getBoolean(root, "showPoweredBy", false);
        config.signUpEnabled = getBoolean(root, "signUpEnabled", true);
        config.initTextSize = getInt(root, "initTextSize", config.initTextSize);
        config.backgroundColor = ColorValue.fromJson(root.get("backgroundColor"), config.backgroundColor);
        config.foregroundColor = ColorValue.fromJson(root.get("foregroundColor"), config.foregroundColor);
        config.listBackgroundColor = ColorValue.fromJson(root.get("listBackgroundColor"), config.listBackgroundColor);
        config.listAltBackgroundColor = ColorValue.fromJson(root.get("listAltBackgroundColor"), config.listAltBackgroundColor);
        config.listTextColor = ColorValue.fromJson(root.get("listTextColor"), config.listTextColor);
        if (root.has("buttonTheme")) {
            config.buttonTheme = ControlTheme.fromJson(root.getAsJsonObject("buttonTheme"), config.buttonTheme);
        }
        if (root.has("paypal")) {
            config.paypalSettings = PaypalSettings.fromJson(root.getAsJsonObject("paypal"));
        }
        if (root.has("purchase")) {
            config.purchaseConfig = PurchaseConfig.fromJson(root.getAsJsonObject("purchase"));
        }
        // Data sources come first: choice lists and filters look their fields up while they are parsed.
        if (root.has("dataSources")) {
            for (JsonElement el : root.getAsJsonArray("dataSources")) {
                DataSource dataSource = new DataSource(el.getAsJsonObject());
                config.dataSources.put(dataSource.getId(), dataSource);
            }
        }
        config.tabs.addAll(config.parseControls(root.getAsJsonArray("tabs")));
        if (root.has("controls")) {
            config.parseControls(root.getAsJsonArray("controls"));
        }
        return config;
    }

    private List<SnappiiButton> parseControls(JsonArray array) {
        List<SnappiiButton> result = new ArrayList<SnappiiButton>();
        for (JsonElement el : array) {
            result.add(parseControl(el.getAsJsonObject()));
        }
        return result;
    }

    private SnappiiButton parseControl(JsonObject json) {
        SnappiiButton base = new SnappiiButton();
        String type = json.get("type").getAsString();
        base.setControlType(type);
        base.setControlId(json.get("id").getAsString());
        if (json.has("frame")) {
            JsonObject frame = json.getAsJsonObject("frame");
            base.setFrame(new SnappiiFrame(getDouble(frame, "left", 0) * scaleX, getDouble(frame, "top", 0) * scaleY,
                    getDouble(frame, "width", 0) * scaleX, getDouble(frame, "height", 0) * scaleY));
        }
        base.setTitle(getString(json, "title", ""));
        base.setImage(getString(json, "image", ""));
        base.setCustomFontName(getString(json, "fontName", ""));
        base.setCustomFontStyle(getString(json, "fontStyle", ""));
        base.setFontSize((float) (getDouble(json, "fontSize", initTextSize) * scaleY));
        if (json.has("colorTheme")) {
            base.setColorTheme(ControlTheme.fromJson(json.getAsJsonObject("colorTheme"), buttonTheme));
        }
        base.setAutoMoveIfHidden(getBoolean(json, "autoMoveIfHidden", false));
        base.setTableInputId(getString(json, "tableInputId", null));
        if (json.has("modes")) {
            List<Integer> modes = new ArrayList<Integer>();
            for (JsonElement mode : json.getAsJsonArray("modes")) {
                modes.add(mode.getAsInt());
            }
            base.setModes(modes);
        }
        base.setDefaultValue(getString(json, "defaultValue", null));
        base.setEnableFormula(getString(json, "enableFormula", null));
        base.setShowFormula(getString(json, "showFormula", null));
        if (json.has("controls")) {
            base.setControls(parseControls(json.getAsJsonArray("controls")));
        }

        SnappiiButton control;
        switch (type) {
            case "form":
                UniversalFormControl form = new UniversalFormControl(base);
                fillForm(form, json);
                control = form;
                break;
            case "pdfForm":
                PdfFormControl pdfForm = new PdfFormControl(base, json);
                fillForm(pdfForm, json);
                control = pdfForm;
                break;
            case "text":
                TextInput text = new TextInput(base, json);
                text.setDataType(DataType.resolveType(getString(json, "dataType", "text")));
                text.setFieldId(getString(json, "fieldId", null));
                text.setPlaceHolder(getString(json, "placeHolder", ""));
                text.setSendDataCopy(getBoolean(json, "sendDataCopy", false));
                control = text;
                break;
            case "boolean":
                BooleanInput booleanInput = new BooleanInput(base);
                booleanInput.setType("checkbox".equalsIgnoreCase(getString(json, "booleanType", ""))
                        ? BooleanInput.BooleanInputType.CHECKBOX
                        : BooleanInput.BooleanInputType.DEFAULT);
                booleanInput.setYesLabel(getString(json, "yesLabel", booleanInput.getYesLabel()));
                booleanInput.setNoLabel(getString(json, "noLabel", booleanInput.getNoLabel()));
                booleanInput.setYesImage(getString(json, "yesImage", ""));
                booleanInput.setNoImage(getString(json, "noImage", ""));
                booleanInput.setYesValue(getString(json, "yesValue", booleanInput.getYesValue()));
                booleanInput.setNoValue(getString(json, "noValue", booleanInput.getNoValue()));
                booleanInput.setFieldId(getString(json, "fieldId", null));
                control = booleanInput;
                break;
            case "choice":
                MultipleChoiceList choice = new MultipleChoiceList(base, json, this);
                choice.setFieldId(getString(json, "fieldId", ""));
                choice.setPlaceHolder(getString(json, "placeHolder", ""));
                control = choice;
                break;
            case "radioGroup":
                RadioGroup radioGroup = new RadioGroup(base, json, this);
                radioGroup.setFieldId(getString(json, "fieldId", null));
                control = radioGroup;
                break;
            case "photo":
                PhotoInput photo = new PhotoInput(base);
                photo.setFieldId(getString(json, "fieldId", null));
                photo.setAllowMemos(getBoolean(json, "allowMemos", false));
                control = photo;
                break;
            case "video":
                VideoInput video = new VideoInput(base);
                video.setFieldId(getString(json, "fieldId", null));
                video.setRecordQuality(RecordQuality.resolve(getString(json, "recordQuality", null)));
                video.setMaxDuration(getInt(json, "maxDuration", 0));
                video.setThumbnailFieldId(getString(json, "thumbnailFieldId", null));
                control = video;
                break;
            case "youtube":
                VideoButton youtube = new VideoButton(base);
                youtube.setYouTubeEmbedCode(getString(json, "youTubeEmbedCode", ""));
                youtube.setUrlFieldId(getString(json, "urlFieldId", ""));
                control = youtube;
                break;
            case "location":
                LocationInput location = new LocationInput(base);
                location.setFieldId(getString(json, "fieldId", null));
                location.setAddressParameterName(getString(json, "addressParameterName", ""));
                location.setLatitudeParameterName(getString(json, "latitudeParameterName", ""));
                location.setLongitudeParameterName(getString(json, "longitudeParameterName", ""));
                location.setIncludeMapImage(getBoolean(json, "includeMapImage", false));
                location.setMapImageParameterName(getString(json, "mapImageParameterName", ""));
                control = location;
                break;
            case "code":
                CodeInput code = new CodeInput(base);
                code.setFieldId(getString(json, "fieldId", null));
                code.setCodeType(CodeInput.CodeType.valueOf(getString(json, "codeType", "all").toUpperCase(Locale.US)));
                code.setParameterImageName(getString(json, "parameterImageName", ""));
                control = code;
                break;
            case "fileUpload":
                FileUploadInput fileUpload = new FileUploadInput(base);
                fileUpload.setDataSourceId(json.get("dataSourceId").getAsInt());
                if (json.has("formulaFields")) {
                    List<FileUploadInput.FormulaField> formulaFields = new ArrayList<FileUploadInput.FormulaField>();
                    for (JsonElement el : json.getAsJsonArray("formulaFields")) {
                        JsonObject formulaFieldJson = el.getAsJsonObject();
                        formulaFields.add(new FileUploadInput.FormulaField(formulaFieldJson.get("id").getAsString(),
                                formulaFieldJson.get("fieldId").getAsString(), formulaFieldJson.get("formula").getAsString()));
                    }
                    fileUpload.setFormulaFields(formulaFields);
                }
                control = fileUpload;
                break;
            case "table":
                TableInput table = new TableInput(base);
                table.setDataSourceId(getInt(json, "dataSourceId", 0));
                table.setCellHeight(json.has("cellHeight") ? json.get("cellHeight").getAsInt() : null);
                SnappiiButton detailForm = parseControl(json.getAsJsonObject("detailForm"));
                table.setDetailFormId(detailForm.getControlId());
                List<SnappiiButton> rowControls = new ArrayList<SnappiiButton>();
                for (List<SnappiiButton> page : detailForm.getPages()) {
                    rowControls.addAll(page);
                }
                table.setControls(rowControls);
                if (json.has("cellControls")) {
                    table.setCellControls(parseControls(json.getAsJsonArray("cellControls")));
                }
                control = table;
                break;
            case "list":
                AdvancedListControl list = new AdvancedListControl(base);
                fillAdvancedControl(list, json);
                control = list;
                break;
            case "tableSelection":
                TableSelectionControl tableSelection = new TableSelectionControl(base);
                fillAdvancedControl(tableSelection, json);
                tableSelection.setInputMode("multiple".equalsIgnoreCase(getString(json, "inputMode", ""))
                        ? TableSelectionControl.InputMode.MULTIPLE
                        : TableSelectionControl.InputMode.SINGLE);
                tableSelection.setRightCheckBox(getBoolean(json, "rightCheckBox", false));
                tableSelection.setSubmitDataSourceId(json.get("submitDataSourceId").getAsInt());
                control = tableSelection;
                break;
            case "audio":
                AudioPlayer audio = new AudioPlayer(base);
                audio.setUrl(getString(json, "url", ""));
                audio.setUrlFieldId(getString(json, "urlFieldId", null));
                audio.setShowStopButton(getBoolean(json, "showStopButton", true));
                audio.setShowSeekBar(getBoolean(json, "showSeekBar", true));
                audio.setShowElapsedTime(getBoolean(json, "showElapsedTime", true));
                control = audio;
                break;
            case "search":
                SearchButton search = new SearchButton(base);
                search.setSearchType(getString(json, "searchType", search.getSearchType()));
                search.setShowOnlineSwitch(getString(json, "showOnlineSwitch", search.getShowOnlineSwitch()));
                search.setShowSearchBar(getString(json, "showSearchBar", search.getShowSearchBar()));
                search.setForceResultMatch(getString(json, "forceResultMatch", ""));
                search.setWebsiteUrl(getString(json, "websiteUrl", ""));
                control = search;
                break;
            case "calculate":
                CalculateButton calculate = new CalculateButton(base);
                for (JsonElement el : json.getAsJsonArray("calculatedFields")) {
                    calculate.getCalculatedFieldsId().add(el.getAsString());
                }
                control = calculate;
                break;
            case "getDirections":
                GetDirectionsButton directions = new GetDirectionsButton(base);
                directions.setLocationFieldId(json.get("locationFieldId").getAsString());
                control = directions;
                break;
            case "calculatedField":
                control = new CalculatedField(base, json, this);
                break;
            case "dsCalculatedField":
                control = new DSCalculatedField(base, json, this);
                break;
            case "postFacebook":
                PostFacebookButton facebook = new PostFacebookButton(base);
                facebook.setTextFieldId(getString(json, "textFieldId", ""));
                facebook.setPostText(getString(json, "postText", ""));
                control = facebook;
                break;
            case "postTwitter":
                PostTwitterButton twitter = new PostTwitterButton(base);
                twitter.setTextFieldId(getString(json, "textFieldId", ""));
                twitter.setPostText(getString(json, "postText", ""));
                control = twitter;
                break;
            case "rss":
                RSSReaderButton rss = new RSSReaderButton(base);
                rss.setUrl(getString(json, "url", ""));
                rss.setUrlFieldId(getString(json, "urlFieldId", ""));
                rss.setTabId(getString(json, "tabId", ""));
                rss.setTabType(getString(json, "tabType", ""));
                control = rss;
                break;
            default:
                control = base;
                break;
        }
        if (control instanceof FormInput) {
            FormInput input = (FormInput) control;
            input.setParameterName(getString(json, "parameterName", ""));
            input.setRequired(getBoolean(json, "required", false));
        }
        if (controls.put(control.getControlId(), control) != null) {
            throw new IllegalArgumentException("Duplicate control id " + control.getControlId());
        }
        return control;
    }

    /**
     * Pages are always set, empty for a form without "pages".
     */
    private void fillForm(UniversalFormControl form, JsonObject json) {
        List<List<SnappiiButton>> pages = new ArrayList<List<SnappiiButton>>();
        if (json.has("pages")) {
            for (JsonElement page : json.getAsJsonArray("pages")) {
                pages.add(parseControls(page.getAsJsonArray()));
            }
        }
        form.setPages(pages);
        List<String> pageTitles = new ArrayList<String>();
        if (json.has("pageTitles")) {
            for (JsonElement title : json.getAsJsonArray("pageTitles")) {
                pageTitles.add(title.getAsString());
            }
        }
        form.setPageTitles(pageTitles);
        form.setFormId(getString(json, "formId", form.getControlId()));
        form.setFrameType(UniversalFormControl.FrameType.valueOf(getString(json, "frameType", "BUTTON_VIEW")));
        List<FormAction> actions = new ArrayList<FormAction>();
        if (json.has("actions")) {
            for (JsonElement action : json.getAsJsonArray("actions")) {
                actions.add(new FormAction(action.getAsJsonObject()));
            }
        }
        form.setActions(actions);
        form.setShowMessages(getBoolean(json, "showMessages", true));
        form.setUseInvisibleFormMode(getBoolean(json, "useInvisibleFormMode", false));
        form.setReload(getBoolean(json, "reload", false));
        form.setParentKey(getString(json, "parentKey", null));
        form.setCalculator(getBoolean(json, "calculator", false));
        form.setPercent(getBoolean(json, "percent", false));
        form.setSubmitButtonOnEachPage(getBoolean(json, "submitButtonOnEachPage", form.isSubmitButtonOnEachPage()));
        form.setShowSubmitButton(getBoolean(json, "showSubmitButton", false));
        form.setShowClearButton(getBoolean(json, "showClearButton", false));
        form.setShowResetButton(getBoolean(json, "showResetButton", false));
        form.setSubmitButtonLabel(getString(json, "submitButtonLabel", ""));
        form.setSubmitStartedMessage(getString(json, "submitStartedMessage", ""));
        form.setSuccessfulSubmitMessage(getString(json, "successfulSubmitMessage", ""));
        form.setActionAfterSubmit(UniversalFormControl.ActionAfterSubmit.fromValue(getString(json, "actionAfterSubmit", "none")));
        form.setEnableFormReportSharing(getBoolean(json, "enableFormReportSharing", false));
        form.setFormReportSharingMode(UniversalFormControl.FormReportSharingMode.fromValue(getString(json, "formReportSharingMode", "none")));
        form.setReportDialogText(getString(json, "reportDialogText", ""));
        form.setBooleanInputForChoiceId(getString(json, "booleanInputForChoiceId", ""));
        form.setAllowUserChooseFormat(getBoolean(json, "allowUserChooseFormat", false));
        FormAction dataSourceAction = form.getDataSourceAction();
        DataSource submitDataSource = dataSourceAction == null ? null : getDataSourceById(dataSourceAction.getDataSourceId());
        if (json.has("updateFilter")) {
            JsonObject filter = json.getAsJsonObject("updateFilter");
            ParsingUtils.ServerSearchConditions conditions = ParsingUtils.parseServerConditions(filter, submitDataSource);
            conditions.requestParams = ParsingUtils.parseRequestParams(filter, submitDataSource);
            form.setServerSearchCondition(conditions);
        }
        form.setServerSortOptions(ParsingUtils.parseServerSortConditions(json.get("updateSort")));
        if (json.has("autoFill")) {
            JsonObject autoFillJson = json.getAsJsonObject("autoFill");
            AutoFillSettings autoFill = new AutoFillSettings();
            autoFill.setDataSourceId(autoFillJson.get("dataSourceId").getAsInt());
            DataSource autoFillDataSource = getDataSourceById(autoFill.getDataSourceId());
            if (autoFillJson.has("filter")) {
                JsonObject filter = autoFillJson.getAsJsonObject("filter");
                ParsingUtils.ServerSearchConditions conditions = ParsingUtils.parseServerConditions(filter, autoFillDataSource);
                conditions.requestParams = ParsingUtils.parseRequestParams(filter, autoFillDataSource);
                autoFill.setFilterOptions(conditions);
            }
            autoFill.setSortOptions(ParsingUtils.parseServerSortConditions(autoFillJson.get("sort")).serverSortOptions);
            form.setAutoFillSettings(autoFill);
        }
    }

    private void fillAdvancedControl(AdvancedControl control, JsonObject json) {
        control.setDataSourceId(json.get("dataSourceId").getAsInt());
        DataSource dataSource = getDataSourceById(control.getDataSourceId());
        if (json.has("cellControls")) {
            control.setCellControls(parseControls(json.getAsJsonArray("cellControls")));
        }
        control.setCellViewWidth((int) Math.round(getDouble(json, "cellWidth", 0) * scaleX));
        control.setCellViewHeight((int) Math.round(getDouble(json, "cellHeight", 0) * scaleY));
        if (json.has("listDetail")) {
            SnappiiButton detail = parseControl(json.getAsJsonObject("listDetail"));
            if (!(detail instanceof UniversalFormControl)) {
                throw new IllegalArgumentException("listDetail of " + control.getControlId() + " is not a form");
            }
            control.setListDetail((UniversalFormControl) detail);
        }
        if (json.has("listSearchOptions")) {
            JsonObject filter = json.getAsJsonObject("listSearchOptions");
            ParsingUtils.ServerSearchConditions conditions = ParsingUtils.parseServerConditions(filter, dataSource);
            conditions.requestParams = ParsingUtils.parseRequestParams(filter, dataSource);
            control.setServerSearchOptions(conditions);
        }
        control.setSortOptions(ParsingUtils.parseServerSortConditions(json.get("listSortOptions")).serverSortOptions);
        if (json.has("searchFields")) {
            for (JsonElement fieldId : json.getAsJsonArray("searchFields")) {
                control.getSearchFields().add(dataSource.getFieldById(fieldId.getAsString()));
            }
        }
        control.setAllowEdit(getBoolean(json, "allowEdit", false));
        control.setAllowDelete(getBoolean(json, "allowDelete", false));
        control.setEmailAddress(getString(json, "emailAddress", ""));
        control.setEmailFormat(getInt(json, "emailFormat", 0));
        if (json.has("emailFormatForSharingFromApp")) {
            control.setEmailFormatForSharingFromApp(Optional.of(json.get("emailFormatForSharingFromApp").getAsInt()));
        }
        control.setIncludeUserInfoToShare(getBoolean(json, "includeUserInfoToShare", false));
        control.setPdfReportTemplateId(getString(json, "pdfReportTemplateId", ""));
        control.setSharingBinding(json.has("sharingBinding") ? json.get("sharingBinding").toString() : "");
        control.setSubject(getString(json, "subject", ""));
        control.setMessage(getString(json, "message", ""));
    }

    private static String getString(JsonObject json, String key, String defaultValue) {
        JsonElement el = json.get(key);
        return el == null || el.isJsonNull() ? defaultValue : el.getAsString();
    }

    private static int getInt(JsonObject json, String key, int defaultValue) {
        JsonElement el = json.get(key);
        return el == null || el.isJsonNull() ? defaultValue : el.getAsInt();
    }

    private static double getDouble(JsonObject json, String key, double defaultValue) {
        JsonElement el = json.get(key);
        return el == null || el.isJsonNull() ? defaultValue : el.getAsDouble();
    }

    private static boolean getBoolean(JsonObject json, String key, boolean defaultValue) {
        JsonElement el = json.get(key);
        return el == null || el.isJsonNull() ? defaultValue : el.getAsBoolean();
    }

    /**
     * The control with that id, anywhere in the app, or null for an unknown or null id.
     */
    @SuppressWarnings("unchecked")
    public <T extends SnappiiButton> T getControlById(String controlId) {
        return controlId == null ? null : (T) controls.get(controlId);
    }

    /**
     * The bottom tabs, in order.
     */
    public List<SnappiiButton> getTabs() {
        return tabs;
    }

    /**
     * Whether the app shows the "powered by" tab after its own tabs.
     */
    public boolean isShowPoweredBy() {
        return showPoweredBy;
    }

    /**
     * Whether users may sign up in the app.
     */
    public boolean isSignUpEnabled() {
        return signUpEnabled;
    }

    /**
     * The data source with that id, or null.
     */
    public DataSource getDataSourceById(int dataSourceId) {
        return dataSources.get(dataSourceId);
    }

    public Collection<DataSource> getDataSources() {
        return dataSources.values();
    }

    /**
     * The app's GUID.
     */
    public String getAppId() {
        return appId;
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    /**
     * State token the backend gave the app; "" when none, never null.
     */
    public String getAppState() {
        return appState;
    }

    public String getRequestProcessorUrl() {
        return requestProcessorUrl;
    }

    /**
     * Who may be a member: "ownerAssigned" when only the app's owner adds members.
     */
    public String getMemberType() {
        return memberType;
    }

    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public String getDefaultSignUpFormId() {
        return defaultSignUpFormId;
    }

    public PaypalSettings getPaypalSettings() {
        return paypalSettings;
    }

    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    /**
     * Storage bucket uploaded files go to.
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * Key prefix of a file the control uploads: "uploadFolder/controlId/contenttype/".
     */
    public String getUploadPath(String controlId, ContentType contentType) {
        return uploadFolder + "/" + controlId + "/" + String.valueOf(contentType).toLowerCase(Locale.US) + "/";
    }

    public ColorValue getBackgroundColor() {
        return backgroundColor;
    }

    public ColorValue getForegroundColor() {
        return foregroundColor;
    }

    public ColorValue getListBackgroundColor() {
        return listBackgroundColor;
    }

    public ColorValue getListAltBackgroundColor() {
        return listAltBackgroundColor;
    }

    public ColorValue getListTextColor() {
        return listTextColor;
    }

    /**
     * Theme of the controls that have none of their own.
     */
    public ControlTheme getButtonTheme() {
        return buttonTheme;
    }

    /**
     * The app's text size in design units.
     */
    public int getInitTextSize() {
        return initTextSize;
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }
}
