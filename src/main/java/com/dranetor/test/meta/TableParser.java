package com.dranetor.test.meta;

import com.dranetor.test.rap.Selenium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class TableParser {

	public static final Logger log = Logger.getLogger(TableParser.class);
	private Selenium sel;
	/**
	 * Holds the header from the latest extract_thead call; table_as_list reads it right after
	 * extract_table.
	 */
	ArrayList<String> field_names;

	public TableParser(Selenium sel) {
		this.sel = sel;
	}

	/** for a selenium HTML table element returns a list of
	 *  <thead> cell texts, normalized to lowercase
	 * @param tbl
	 * @return
	 */
	public ArrayList<String> extract_thead(WebElement tbl) {
		List<WebElement> trs = tbl.findElements(By.xpath("./thead/tr"));
		if (trs==null) {
			log.debug("Couldn't find  table header for table");
			return null;
		}
		field_names = new ArrayList<String>();
		for (WebElement tr : trs) {
			List<WebElement> tds =tr.findElements(By.xpath("./*"));
			for (WebElement td :tds ) {
				// Header names are trimmed and lowercased; body cell values are kept as returned.
				field_names.add(td.getText().trim().toLowerCase());
			}
		}
		return field_names;
	}

	
	/** returns a list of hashes (one per row) with key/values from the <tbody>/<td> elements
	 *  
	 * @param tbl
	 * @return
	 */
	public ArrayList<HashMap<String,String>> extract_table(WebElement tbl) {
		if (tbl==null) {
			log.debug("Couldn't find table web-element");
			return null;
		}
		ArrayList<HashMap<String, String>> rv = new ArrayList<HashMap<String, String>>();
		ArrayList<String> field_names = extract_thead(tbl);
		// A table without thead rows yields an empty list here, so the method returns null.
		if (field_names.isEmpty()) {
			log.debug("Couldn't extract field names from <thead>");
			return null;
		}
		List<WebElement> trs = tbl.findElements(By.xpath(".//tbody/tr"));
		if (trs==null) {
			log.debug("Couldn't find table body");
			return null;
		}
		for (WebElement tr : trs) {
			List<WebElement> tds =tr.findElements(By.xpath("./*"));
			int i=0;
			HashMap<String, String> el = new HashMap<String, String>();
			for (WebElement td :tds ) {
				 // Cells map to header names by position. A row with more cells than headers makes
				 // get(i) throw. Duplicate header names keep the later cell.
				 el.put(field_names.get(i++), td.getText());
			}
			rv.add(el);
		}
		return rv;
	}
	
	public ArrayList<HashMap<String,String>>  extract_table(String  id) {
		WebElement tbl = sel.wait4id(id);
		if (tbl==null) {
			log.debug("Couldn't find table element :"+ id);
			return null;
		}
		tbl.click();
		return extract_table(tbl);
	}
	
	/** returns key/value pairs for <dl> <dt> <dd> in format: <dt>FieldName</dt><dd>FieldValue</dd>
	 *  
	 * @param lst
	 * @return
	 */
	public HashMap<String, String> extract_list(WebElement lst) {
		if (lst==null) {
			log.debug("Couldn't access web-element provided");
			return null;
		}
		HashMap<String,String> rv = new HashMap<String,String>();
		List<WebElement> dts= lst.findElements(By.xpath(".//dl/dt"));
		List<WebElement> dds= lst.findElements(By.xpath(".//dl/dd"));
		// dt and dd are paired by index, so each dt needs a dd at the same position or get(i)
		// throws.
		for (int i=0;i<dts.size();i++) {
			rv.put(dts.get(i).getText().trim().toLowerCase(), dds.get(i).getText());
		}
		return rv;
	}
	/** returns key/value pairs from the first two <label> elements of each 'col-lg-4' <div>
	 *  
	 * @param root
	 * @return
	 */
	public HashMap<String, String> extract_desc_list(WebElement root) {
		if (root==null) {
			log.debug("Couldn't access web-element provided");
			return null;
		}
		HashMap<String,String> rv = new HashMap<String,String>();
		List<WebElement> divs= root.findElements(By.xpath(".//div/div/div/div[contains(@class,'col-lg-4')]"));
		for (int i=0;i<divs.size();i++) {
			List<WebElement> labels= divs.get(i).findElements(By.xpath(".//label" ));
			// Divs with fewer than two labels are skipped; a repeated key keeps the last div's
			// value.
			if (labels.size()>1)
				rv.put(labels.get(0).getText().trim().toLowerCase(), labels.get(1).getText());			
		}
		return rv;
	}

	public HashMap<String,String>   extract_list(String  id) {
		WebElement lst = sel.wait4id(id);
		if (lst==null) {
			log.debug("Couldn't find table element :"+ id);
			return null;
		}
		lst.click();
		return extract_list(lst);
		
	}
	/** assumes a 2 column table: maps each row's first column value to its second column value
	 * @param tbl
	 * @return hash of first column value => second column value
	 */
	
	public HashMap<String, String> table_as_list(WebElement tbl) {
		ArrayList<HashMap<String, String>> res = extract_table(tbl);
		if (res==null) {
			log.debug("Couldn't find web element ");
			return null;
		}		
		HashMap<String, String> rv = new HashMap<String, String>();
		for(HashMap<String, String> row : res) {
			// First column value becomes the key. Example: header [name, value], row {name=a,
			// value=1} gives a -> 1. A repeated key keeps the last row.
			String key = field_names.get(0);
			String value = field_names.get(1);
			rv.put(row.get(key), row.get(value));
		}
		return rv;
	}
	
	public HashMap<String, String> table_as_list(String id) {
		WebElement tbl = sel.wait4id(id);
		if (tbl==null) {
			log.debug("Couldn't find table element :"+ id);
			return null;
		}
		tbl.click();
		return table_as_list(tbl);
	}


	

}
