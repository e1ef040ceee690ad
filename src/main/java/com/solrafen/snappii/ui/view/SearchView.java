/*
 * Runs a search for one tab and turns its results into a list, and for business searches into map
 * data, using a SearchButton that is looked up by controlId from the app config on every call
 * rather than cached. createView sets the requestor, control id and frame. setValue then fills the
 * text box and may start a search at once. onClick sends the query through the requestor, and the
 * async handler's onSuccess passes the results to renderView. Tapping a result builds a form value
 * and pushes it onto the form manager. setValue must run before onClick or onItemClick, since both
 * dereference the stored value.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Search tab: runs a search from the text box, or at once when a non-blank value is set, lists the
 * results (a business search also keeps them in its SBusinessListValue and shows them on the map
 * below the list) and opens a form for the tapped result.
 */
public class SearchView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SearchView.class.getName();
    /**
     * Key used to fetch this tab's SearchButton config; setValue, onClick, onItemClick and
     * renderView all need it set.
     */
    private String controlId;
    /**
     * After each onClick its text equals the search box; if it is an SBusinessListValue it also
     * receives the loaded results.
     */
    private SValue value;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    private ListView listView;
    private SystemButton btnSearch;
    private EditText txtSearch;
    private MapView mapView;

    public SearchView(Context context) {
        super(context);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.search_tab_layout, this, true);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        btnSearch = (SystemButton) findViewById(R.id.btn_search);
        txtSearch = (EditText) findViewById(R.id.txt_search);
        mapView = (MapView) findViewById(R.id.search_map);
        btnSearch.setOnClickListener(this);
        localize(this);
    }

    /**
     * The value is not set here; the caller must call setValue before the view can search.
     */
    public static SView createView(Context context, SearchButton searchButton, NewSnappiiRequestor requestor) {
        SearchView searchView = new SearchView(context);
        searchView.setRequestor(requestor);
        searchView.setControlId(searchButton.getControlId());
        searchView.setFrame(searchButton.getFrame());
        // The whole top panel is hidden only when all three hold; for example, switch "No", search
        // bar "Yes" and type "business" keeps it visible.
        if (searchButton.getShowOnlineSwitch().equals("No") && searchButton.getShowSearchBar().equals("No") && searchButton.getSearchType().equals("business")) {
            RelativeLayout searchTabPanelLayout = (RelativeLayout) searchView.findViewById(R.id.search_tab_panel_layout);
            searchTabPanelLayout.setVisibility(View.GONE);
        }
        return searchView;
    }

    private void localize(View view) {
        Utils.localizeView(view, R.id.btn_search, "searchButton");
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // The map beside the results shows a value that has places (a business search's).
        mapView.setVisibility(value instanceof MapView.MapData ? View.VISIBLE : View.GONE);
        // A non-empty forced match overrides whatever text the incoming value carries.
        SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(controlId);
        if (StringUtils.isNotEmpty(searchButton.getForceResultMatch())) {
            txtSearch.setText(searchButton.getForceResultMatch());
        } else {
            txtSearch.setText(value.getTextValue());
        }
        // Whitespace-only text does not search, so an empty or blank value just shows the box.
        if (StringUtils.isNotBlank(txtSearch.getText())) {
            // The view argument is ignored by onClick, so passing this is enough to start the
            // search.
            onClick(this);
        }
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The form value is keyed by the search value's control id, not by this view's controlId.
        SFormValue values = new SFormValue(getValue().getControlId());
        SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());
        // Items are the Business objects that renderView gave the adapter, so the position maps
        // straight to a result.
        Business business = (Business) listView.getAdapter().getItem(position);
        // Business searches open the result as an SBusinessValue under "nearby-item"; other types
        // open only its URL in a web view under "web-item".
        if ("business".equals(searchButton.getSearchType())) {
            SBusinessValue value = new SBusinessValue();
            value.setControlId("nearby-item");
            value.setBusiness(business);
            values.addControlValue(value);
        } else {
            SWebViewValue webViewValue = new SWebViewValue();
            webViewValue.setControlId("web-item");
            webViewValue.setUrl(business.getUrl());
            values.addControlValue(webViewValue);
        }

        SnappiiApplication.getFormManager().pushForm(values);
    }

    @Override
    public void onClick(View v) {
        final SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());
        // The text is copied into the value before the request so that a later getValue reflects
        // the query that was sent.
        value.setTextValue(txtSearch.getText().toString());
        BaseAsyncHandler<List<Business>> handler = new BaseAsyncHandler<List<Business>>() {
            @Override
            public void onSuccess(List<Business> businessList) {
                renderView(businessList);
            }
        };
        // A business search is sent even with blank text, while a site search is skipped then and
        // the previous list stays on screen.
        if ("business".equals(searchButton.getSearchType())) {
            requestor.getBusinessesListFromGoogle(value.getTextValue(), handler);
        } else {
            if (StringUtils.isNotBlank(value.getTextValue())) {
                // The query is limited to the configured site; text "coffee" with website URL W
                // gives "coffee site:W".
                String req = value.getTextValue() + " site:" + searchButton.getWebsiteUrl();
                requestor.getSiteFromGoogle(req, handler);
            }
        }
    }

    private void renderView(List<Business> businessList) {
        final SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());
        StringBuilder stringBuilder = new StringBuilder();
        // For 3 results this gives "3 business loaded" for a business search and "3 items loaded"
        // otherwise.
        stringBuilder.append(businessList.size()).append("business".equals(searchButton.getSearchType()) ? " business " : " items ").append("loaded");
        Toast.makeText(getContext(), stringBuilder.toString(), Toast.LENGTH_LONG).show();
        // A new adapter replaces the previous list on each search instead of appending to it.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), businessList);
        listView.setAdapter(adapter);
        // Only list values store the results and feed the map; other values just get the list.
        if (value instanceof SBusinessListValue) {
            ((SBusinessListValue) value).setData(businessList);
            mapView.setData((SBusinessListValue) value);
        }
    }

}
