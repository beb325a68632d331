/*
 * Cascading province, city and district picker built from three SWT combos, filled from CSV
 * resources beside the class. Provinces load eagerly for the current locale; cities and districts
 * load lazily the first time a province or city is selected, and are then filtered by parent ID
 * into the next combo. Each combo item's text maps back to its object through Combo.setData(name,
 * object), so the selection handlers recover the chosen Province or City by name. setCountry
 * resets everything. Programmatic selection must go province, then city, then district, because
 * each level's items only exist after its parent is selected.
 */
package com.alrilix.pigeon.control.DistrictSelector;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.location.City;
import com.alrilix.pigeon.location.District;
import com.alrilix.pigeon.location.Province;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LocationSelector extends Composite {

	/**
	 * Cached rows of the three CSV files, already filtered by country. An empty cities or
	 * districts list is the signal to reload that list.
	 */
	private List<Province> provinces = new ArrayList<Province>();
	private List<City> cities = new ArrayList<City>();
	private List<District> districts = new ArrayList<District>();
	private Combo provinceCombo;
	private Combo cityCombo;
	private Combo districtCombo;
	/**
	 * Read by the loaders on every load, where its country code picks which ID range is kept.
	 */
	private Locale country = Locale.getDefault();
	
	public LocationSelector(Composite parent, int style) {
		super(parent, style);
		

		// Loads with the default locale. setCountry at the end of the constructor reloads
		// provinces and is what actually fills the combo.
		loadProvince();

		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		CLabel label_5 = new CLabel(this, SWT.NONE);
		label_5.setText(Messages.getString("LocationSelector.lb.area"));

		provinceCombo = new Combo(this, SWT.NONE);
		GridData gd_provinceCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_provinceCombo.widthHint = 81;
		provinceCombo.setLayoutData(gd_provinceCombo);
		
		provinceCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Looks the Province up by the combo text, relying on the name key stored by
				// setCountry. The city and district combos are emptied so that no stale child
				// stays visible.
				Province p = (Province)provinceCombo.getData(provinceCombo.getText());
				cityCombo.removeAll();
				districtCombo.removeAll();

				// Cities are read from disk only once per country. setCountry clears the list to
				// force a reload with the new filter.
				if(cities.size() == 0)
					loadCities();
				for(City c : getCities(p.getPid())) {
					cityCombo.add(c.getName());
					cityCombo.setData(c.getName(), c);
				}
				cityCombo.setEnabled(true);
				// District stays disabled until a city is picked, since its items depend on that
				// city.
				districtCombo.setEnabled(false);
			}
		});

		Label label_8 = new Label(this, SWT.NONE);
		label_8.setText(Messages.getString("LocationSelector.lb.city"));

		cityCombo = new Combo(this, SWT.NONE);
		GridData gd_cityCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cityCombo.widthHint = 97;
		cityCombo.setLayoutData(gd_cityCombo);
		cityCombo.setEnabled(false);
		
		cityCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				City c = (City)cityCombo.getData(cityCombo.getText());
				// Same lazy load as for cities. loadDistricts appends without clearing, so this
				// empty check is what keeps rows from doubling.
				if(districts.size() == 0)
					loadDistricts();
				
				districtCombo.removeAll();
				for(District d : getDistricts(c.getCid())) {
					districtCombo.add(d.getName());
					districtCombo.setData(d.getName(), d);
				}
				
				districtCombo.setEnabled(true);
			}
		});
		
		districtCombo = new Combo(this, SWT.NONE);
		districtCombo.setVisibleItemCount(20);
		districtCombo.setEnabled(false);
		districtCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Fills the province combo. Without this call the combo stays empty even though provinces
		// were loaded above.
		setCountry(Locale.getDefault());
	}
	
	public Combo getProvinceCombo() {
		return provinceCombo;
	}
	
	public Combo getCityCombo() {
		return cityCombo;
	}
	
	public Combo getDistrictCombo() {
		return districtCombo;
	}
	
	private void loadProvince(){
		provinces.clear();
		BufferedReader reader = null;
		try {
			// Resolved relative to this class's package. Each line is pid,name.
			reader =new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("provinces.csv"),"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String item[] = line.split(",");
				Province p = new Province();
				// The switch skips columns it does not name. A row with fewer columns leaves the
				// missing fields at their defaults.
				for(int i = 0; i<item.length; i++) {
					switch (i) {
					case 0:
						p.setPid(Integer.parseInt(item[i]));
						break;
					case 1:
						p.setName(item[i]);
						break;

					default:
						continue;
					}
				}
				// Country code "RO" keeps IDs 50 and up, and any other country keeps IDs below 50.
				// For example, pid 12 is kept for a non-RO locale and dropped for RO.
				if("RO".equals(country.getCountry())) {
					if(p.getPid() >= 50)
						provinces.add(p);
				} else {
					if(p.getPid() < 50)
						provinces.add(p);	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	private void loadCities(){
		cities.clear();
		BufferedReader reader = null;
		try {
			// Columns are cid,name,zip,pid, where pid links each city to its province.
			reader =new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("cities.csv"),"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String item[] = line.split(",");
				City c = new City();
				for(int i = 0; i<item.length; i++) {
					switch (i) {
					case 0:
						c.setCid(Integer.parseInt(item[i]));
						break;
					case 1:
						c.setName(item[i]);
						break;
					case 2:
						c.setZip(item[i]);
						break;
					case 3:
						c.setPid(Integer.parseInt(item[i]));
						break;
					default:
						continue;
					}
				}
				
				// Cities are split on their own ID at 346, the same threshold loadDistricts
				// applies to a district's city ID, so both lists cover the same cities.
				if("RO".equals(country.getCountry())) {
					if(c.getCid() >= 346)
						cities.add(c);
				} else {
					if(c.getCid() < 346)
						cities.add(c);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	private void loadDistricts(){
		BufferedReader reader = null;
		try {
			// Columns are did,name,cid, where cid links each district to its city.
			reader =new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("districts.csv"),"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String item[] = line.split(",");
				District d = new District();
				for(int i = 0; i<item.length; i++) {
					switch (i) {
					case 0:
						d.setDid(Integer.parseInt(item[i]));
						break;
					case 1:
						d.setName(item[i]);
						break;
					case 2:
						d.setCid(Integer.parseInt(item[i]));
						break;
					default:
						continue;
					}
				}
				
				if("RO".equals(country.getCountry())) {
					if(d.getCid() >= 346)
						districts.add(d);
				} else {
					if(d.getCid() < 346)
						districts.add(d);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}	
	}
	
	/**
	 * Linear scan over the cached districts. It returns an empty list when the city has none,
	 * which leaves the district combo empty.
	 */
	private List<District> getDistricts(int cid){
		List<District> ds = new ArrayList<District>();
		for(District d : districts) {
			if(d.getCid() == cid)
				ds.add(d);
		}
		return ds;
	}
	
	/**
	 * Same scan for the cities of one province, kept in file order.
	 */
	private List<City> getCities(int pid){
		List<City> cs = new ArrayList<City>();
		for(City c : cities) {
			if(c.getPid() == pid)
				cs.add(c);
		}
		return cs;	
	}
	

	/**
	 * Standalone demo that shows the selector in a shell and runs the SWT event loop until the
	 * window closes.
	 */
	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell();
		shell.setSize(400, 200);
		shell.setLayout(new RowLayout());
		
		new LocationSelector(shell, SWT.BORDER);

		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		System.exit(0);
	}
	
	/**
	 * The same listener is attached to all three combos, so it fires on a change at any level.
	 */
	public void addModifyListener(ModifyListener modifyListener) {
		provinceCombo.addModifyListener(modifyListener);
		cityCombo.addModifyListener(modifyListener);
		districtCombo.addModifyListener(modifyListener);
	}
	
	public void addSelectionListener(SelectionAdapter selectionAdapter) {
		provinceCombo.addSelectionListener(selectionAdapter);
		cityCombo.addSelectionListener(selectionAdapter);
		districtCombo.addSelectionListener(selectionAdapter);
		
	}
	
	/**
	 * Applies the font to each child label and combo in turn.
	 */
	public void setFont(Font font) {
		Control[] children = getChildren();
		for(Control c : children) {
			c.setFont(font);
		}
	}

	/**
	 * Does nothing when the name is null or not among the items. On a match it fires a Selection
	 * event, so the province handler fills the city combo just as a user click would.
	 */
	public void selectProvince(String province) {
		if(province == null) 
			return;
		String[] items = provinceCombo.getItems();
		for(int i = 0; i < items.length; ++i) {
			if(items[i].equals(province)) {
				provinceCombo.select(i);
				Event event = new Event();
				event.widget = provinceCombo;
				provinceCombo.notifyListeners(SWT.Selection, event);
				break;
			}
		} 
	}
	
	/**
	 * Only finds a match after selectProvince has filled the city items. The fired event loads the
	 * district list.
	 */
	public void selectCity(String city) {
		if(city == null) 
			return;
		String[] items = cityCombo.getItems();
		for(int i = 0; i < items.length; ++i) {
			if(items[i].equals(city)) {
				cityCombo.select(i);
				Event event = new Event();
				event.widget = provinceCombo;
				cityCombo.notifyListeners(SWT.Selection, event);
				break;
			}
		} 
	}
	
	/**
	 * The fired event reaches listeners added through addSelectionListener; no further cascade
	 * follows the district level.
	 */
	public void selectDistrict(String districe) {
		if(districe == null) 
			return;
		String[] districts = districtCombo.getItems();
		for(int i = 0; i < districts.length; ++i) {
			if(districts[i].equals(districe)) {
				districtCombo.select(i);
				Event event = new Event();
				event.widget = provinceCombo;
				districtCombo.notifyListeners(SWT.Selection, event);
				break;
			}
		} 
	}

	/**
	 * Switching country empties all three combos and both child caches, reloads provinces under
	 * the new filter and repopulates only the province combo. Cities and districts reload on the
	 * next selection.
	 */
	public void setCountry(Locale country) {
		this.country = country;
		provinceCombo.removeAll();
		cityCombo.removeAll();
		districtCombo.removeAll();
		loadProvince();
		cities.clear();
		districts.clear();
		for(Province p : provinces) {
			provinceCombo.add(p.getName());
			provinceCombo.setData(p.getName(), p);
		}
	}
}
