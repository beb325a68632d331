/*
 * Builds a row of three linked combos for picking a province, then a city, then a district, from
 * CSV resources that sit next to the class. Each combo shows names and uses setData(name, object)
 * to map each name back to its object. The selection listeners use that mapping to fill the next
 * combo down. setCountry loads provinces at once and clears the other lists, so cities and
 * districts load on the first selection that needs them. The locale's country code picks which id
 * range of each file is kept.
 */
package com.alrilix.pigeon.control;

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

/**
 * Five-column grid in order: area label, province combo, city label, city combo, district combo.
 */
public class LocationSelector extends Composite {
	
	/**
	 * Rows kept for the current country; cities and districts stay empty until a selection needs
	 * them.
	 */
	private List<Province> provinces = new ArrayList<Province>();
	private List<City> cities = new ArrayList<City>();
	private List<District> districts = new ArrayList<District>();

	private Combo provinceCombo;
	private Combo cityCombo;
	private Combo districtCombo;
	/**
	 * Read by all three loaders to choose the id range; replaced through setCountry.
	 */
	private Locale country = Locale.getDefault();

	public LocationSelector(Composite parent, int style) {
		super(parent, style);
		// Runs before any combo exists, so provinceCombo is filled only by the setCountry call at
		// the end of the constructor.
		loadProvince();
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);				

		CLabel label_5 = new CLabel(this, SWT.NONE);
		label_5.setText(Messages.getString("LocationSelector.lb.area")); //$NON-NLS-1$

		provinceCombo = new Combo(this, SWT.NONE);
		GridData gd_provinceCombo = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_provinceCombo.widthHint = 81;
		provinceCombo.setLayoutData(gd_provinceCombo);
		provinceCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The text of a selected item is a province name, and the setData key stored in
				// setCountry turns it back into its Province.
				Province p = (Province) provinceCombo.getData(provinceCombo.getText());
				cityCombo.removeAll();
				districtCombo.removeAll();

				// Loads at most once per country, because setCountry empties the list and the next
				// selection reloads it under the new filter.
				if (cities.size()==0) {
					loadCities();
				}

				// For example, a province with pid 3 lists, in file order, every city whose fourth
				// column is 3.
				for(City city : getCities(p.getPid())) {
					cityCombo.add(city.getName());
					cityCombo.setData(city.getName(), city);
				}
				cityCombo.setEnabled(true);
				// The district items were just removed, so that combo stays disabled until a city
				// is chosen.
				districtCombo.setEnabled(false);
			}
		});

		Label label_8 = new Label(this, SWT.NONE);
		label_8.setText(Messages.getString("LocationSelector.lb.city")); //$NON-NLS-1$
		
		cityCombo = new Combo(this, SWT.NONE);
		GridData gd_cityCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				1, 1);
		gd_cityCombo.widthHint = 97;
		cityCombo.setLayoutData(gd_cityCombo);
		cityCombo.setEnabled(false);

		cityCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same name-to-object lookup as for provinces, using keys set in the province
				// listener.
				City c = (City) cityCombo.getData(cityCombo.getText());

				if(districts.size()==0) {
					loadDistricts();
				}

				districtCombo.removeAll();

				// Only districts whose third column equals this city's id are shown.
				for(District district : getDistricts(c.getCid())) {
					districtCombo.add(district.getName());
					districtCombo.setData(district.getName(), district);
				}
				districtCombo.setEnabled(true);
			}
		});
		
		districtCombo = new Combo(this, SWT.NONE);
		districtCombo.setVisibleItemCount(20);
		districtCombo.setEnabled(false);
		districtCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Clears all combos and fills provinceCombo for the default locale.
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

	/**
	 * Each line of provinces.csv is read as "id,name". An exception such as a bad number or a
	 * missing resource is printed and ends the read, and rows added before it are kept.
	 */
	private void loadProvince() {
		provinces.clear();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("provinces.csv"), //$NON-NLS-1$
					"UTF-8")); //$NON-NLS-1$
			String line;
			while((line=reader.readLine())!=null) {
				// The switch ignores columns after the second and leaves fields at their defaults
				// if columns are missing, so names cannot contain commas.
				String[] pString = line.split(","); //$NON-NLS-1$
				Province p = new Province();
				for(int i=0; i<pString.length; i++) {
					switch(i) {
					case 0:
						p.setPid(Integer.parseInt(pString[i]));
						break;
					case 1:
						p.setName(pString[i]);
						break;
					}
				}
				// the "RO" locale gets ids from 50 upwards, every other locale the ids below
				if("RO".equals(country.getCountry())) { //$NON-NLS-1$
					if (p.getPid()>=50) {
						provinces.add(p);
					}
				} else {
					if (p.getPid()<50) {
						provinces.add(p);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each line of cities.csv is read as "id,name,zip,province id". Rows are kept by city id, so
	 * id 345 is kept for a non-RO country and id 346 for RO.
	 */
	private void loadCities() {
		cities.clear();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("cities.csv"), //$NON-NLS-1$
					"UTF-8")); //$NON-NLS-1$
			String line;
			while((line=reader.readLine())!=null) {
				String[] cString = line.split(","); //$NON-NLS-1$
				City c = new City();
				for(int i=0; i<cString.length; i++) {
					switch(i) {
					case 0:
						c.setCid(Integer.parseInt(cString[i]));
						break;
					case 1:
						c.setName(cString[i]);
						break;
					case 2:
						c.setZip(cString[i]);
						break;
					case 3:
						c.setPid(Integer.parseInt(cString[i]));
						break;
					}
				}
				if("RO".equals(country.getCountry())) { //$NON-NLS-1$
					if (c.getCid()>=346) {
						cities.add(c);
					}
				} else {
					if (c.getCid()<346) {
						cities.add(c);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each line of districts.csv is read as "id,name,city id". A district is filtered on its city
	 * id against the same 346 threshold as the cities, so it falls in the same range as its city.
	 * Rows are appended, and setCountry does the clearing.
	 */
	private void loadDistricts() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("districts.csv"), //$NON-NLS-1$
					"UTF-8")); //$NON-NLS-1$
			String line;
			while((line=reader.readLine())!=null) {
				String[] dString = line.split(","); //$NON-NLS-1$
				District d = new District();
				for(int i=0; i<dString.length; i++) {
					switch(i) {
					case 0:
						d.setDid(Integer.parseInt(dString[i]));
						break;
					case 1:
						d.setName(dString[i]);
						break;
					case 2:
						d.setCid(Integer.parseInt(dString[i]));
						break;
					}
				}
				if("RO".equals(country.getCountry())) { //$NON-NLS-1$
					if (d.getCid()>=346) {
						districts.add(d);
					}
				} else {
					if (d.getCid()<346) {
						districts.add(d);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Linear scan that returns a new list, empty when no district matches.
	 */
	private List<District> getDistricts(int cid) {
		List<District> ds = new ArrayList<District>();
		for(District d : districts) {
			if (d.getCid()==cid) {
				ds.add(d);
			}		
		}
		return ds;
	}

	/**
	 * Linear scan over the loaded cities, returning a new list that is empty when none match.
	 */
	private List<City> getCities(int pid) {
		List<City> cs = new ArrayList<City>();
		for(City city : cities) {
			if (city.getPid()==pid) {
				cs.add(city);
			}
		}
		return cs;
	}
	
	/**
	 * Runs the control alone in a small shell until that shell is closed.
	 */
	public static void main(String args[]) {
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
	 * Registers the same listener on all three combos, so one handler sees changes at every level.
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
	 * Applies the font to every child so the labels and combos match.
	 */
	@Override
	public void setFont(Font font) {
		Control[] children = getChildren();
		for(Control child : children) {
			child.setFont(font);
		}
	}

	/**
	 * Matches the exact item text, then fires a Selection event so the province listener fills the
	 * city combo just as a click would. A name with no match changes nothing. Call this before
	 * selectCity and selectDistrict, since each of those lists is filled by the step above it.
	 */
	public void selectProvince(String province) {
		if(province==null) {
			return;
		}
		String[] items = provinceCombo.getItems();
		for(int i=0; i<items.length; i++) {
			if (items[i].equals(province)) {
				provinceCombo.select(i);

				Event event = new Event();
				event.widget = provinceCombo;
				provinceCombo.notifyListeners(SWT.Selection, event);
				break;
			}
		}
	}
	
	/**
	 * Works only after a province has been selected, since the city items come from that step; the
	 * event makes the listener fill the districts.
	 */
	public void selectCity(String city) {
		if (city==null) {
			return;
		}
		String[] items = cityCombo.getItems();
		for(int i=0; i<items.length; i++) {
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
	 * Works only after a city has been selected, and then only notifies listeners, since no combo
	 * depends on the district.
	 */
	public void selectDistrict(String districe) {
		if (districe==null) {
			return;
		}
		String[] districts = districtCombo.getItems();
		for(int i=0; i<districts.length; i++) {
			if (districts[i].equals(districe)) {
				districtCombo.select(i);
				
				Event event = new Event();
				event.widget = provinceCombo;
				districtCombo.notifyListeners(SWT.Selection, event);
				break;
			}
		}
	}
	
	/**
	 * Resets every combo and reloads provinces under the new country filter; emptying cities and
	 * districts makes the next selections reload them.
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
