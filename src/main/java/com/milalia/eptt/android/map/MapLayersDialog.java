/*
 * Lets the user pick the map layer type and turn traffic, buildings and indoor display on or off.
 * Each change goes straight to the MapViewWrapper, which is then asked to store the camera
 * position. initViews seeds the spinner and check boxes from the wrapper's current values before
 * attaching listeners. A spinner choice is turned back into a map type by comparing the chosen
 * text with string resources, so the spinner items must match those strings.
 */
package com.milalia.eptt.android.map;

import com.milalia.eptt.android.R;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.milalia.eptt.jcommon.Debugger;

class MapLayersDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private static final String TAG = "CMD";
	/**
	 * Indexed by map type to give a spinner position: type 1 selects position 0, type 4 position
	 * 1, type 0 position 4.
	 */
	private static final int[] layerIndexMap = { 4, 0, 2, 3, 1 };
	
	private final Context context;
	private final MapViewWrapper settings;
	private Spinner layersSpinner;
	/**
	 * Never reset, so only the first selection event in the dialog's life is ignored.
	 */
	private int selectionCount;
	private CheckBox trafficCheckBox;
	private CheckBox buildingsCheckBox;
	private CheckBox indoorCheckBox;
	
	public MapLayersDialog(Context context, MapViewWrapper settings) {
		super(context);
		
		this.context = context;
		this.settings = settings;

		setTitle(R.string.config_map_title);
		setContentView(R.layout.config_map);
		
		initViews();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Debugger.i(TAG, "onItemSelected: " + position + ", " + id);
		
		// we always get a selection the first time we set up the listener, so ignore that one
		if (selectionCount++ > 0) {
			applyMapType();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		Debugger.i(TAG, "onClick: " + id);
		
		// Each check box reports its own id, and its handler reads the box's new checked state
		// instead of toggling a stored flag.
		if (id == R.id.traffic) {
			applyTraffic();
			
		} else if (id == R.id.buildings) {
			applyBuildings();
			
		} else if (id == R.id.indoor) {
			applyIndoor();
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	private void initViews() {
		int mapType = settings.getMapType();
		
		// Out-of-range types fall back to 1, so the lookup into the five-entry layerIndexMap stays
		// in bounds.
		if (mapType < 0 || mapType > 4) {
			mapType = 1;
		}
		
		layersSpinner = (Spinner) findViewById(R.id.layers_spinner);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.layers_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        layersSpinner.setAdapter(adapter);
        layersSpinner.setSelection(layerIndexMap[mapType]);
        layersSpinner.setOnItemSelectedListener(this);
		
		trafficCheckBox = (CheckBox) findViewById(R.id.traffic);
		trafficCheckBox.setChecked(settings.isTrafficEnabled());
		trafficCheckBox.setOnClickListener(this);
		
		buildingsCheckBox = (CheckBox) findViewById(R.id.buildings);
		buildingsCheckBox.setChecked(settings.isBuildingsEnabled());
		buildingsCheckBox.setOnClickListener(this);
		
		indoorCheckBox = (CheckBox) findViewById(R.id.indoor);
		indoorCheckBox.setChecked(settings.isIndoorEnabled());
		indoorCheckBox.setOnClickListener(this);
    }
	
	private void applyTraffic() {
		settings.setTrafficEnabled(trafficCheckBox.isChecked());
		settings.storeCameraPosition();
	}
	
	private void applyBuildings() {
		settings.setBuildingsEnabled(buildingsCheckBox.isChecked());
		settings.storeCameraPosition();
	}
	
	private void applyIndoor() {
		settings.setIndoorEnabled(indoorCheckBox.isChecked());
		settings.storeCameraPosition();
	}
	
	private void applyMapType() {
		int mapType;

		String layerName = (String) layersSpinner.getSelectedItem();
		
		Debugger.i(TAG, "updateMapType, layerName=" + layerName);
		
		// Example: picking the item whose text equals map_satellite stores type 2; text matching
		// none of the five strings is logged and nothing is stored.
		if (layerName.equals(context.getString(R.string.map_normal))) {
			mapType = 1;
			
		} else if (layerName.equals(context.getString(R.string.map_hybrid))) {
			mapType = 4;
			
		} else if (layerName.equals(context.getString(R.string.map_satellite))) {
			mapType = 2;
			
		} else if (layerName.equals(context.getString(R.string.map_terrain))) {
			mapType = 3;
			
		} else if (layerName.equals(context.getString(R.string.map_none))) {
			mapType = 0;
			
		} else {
			Debugger.w(TAG, "Fail: updateMapType: " + layerName);
			return;
		}
		
		// The type is applied before the camera position is stored, the same order the three check
		// box handlers use.
		settings.setMapType(mapType);
		settings.storeCameraPosition();
	}
}
