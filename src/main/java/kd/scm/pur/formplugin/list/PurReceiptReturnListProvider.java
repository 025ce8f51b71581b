/*
 * Post-processes each page of receipt return list data before display. getData takes the rows the
 * base provider loaded and replaces each of eight materialentry quantity and local amount fields
 * with its absolute value when the row type has that field. It also fills empty material name text
 * from the referenced material's name. getSummaryResults applies the same absolute value to the
 * matching summary totals, so the grid and its totals show the same sign. PurReceiptReturnList
 * installs it as its list data provider.
 */
package kd.scm.pur.formplugin.list;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;

class PurReceiptReturnListProvider extends ListDataProvider {
	
	/**
	 * Entry field holding typed material name text, which is filled from the material reference
	 * when empty.
	 */
	private static final String KEY_MaterialName = "materialentry.materialnametext";
	/**
	 * Material reference field on the entry, whose "name" property supplies the fallback name
	 * text.
	 */
	private static final String KEY_Material = "materialentry.material";
    @Override
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        // An empty page is returned at once, which also keeps rows.get(0) below from running on an
        // empty collection.
        if(rows.isEmpty()) {
            return rows;
        }
        
        /* 数量统一处理为正数*/
        for (DynamicObject row : rows) {
        	// Each field is looked up on the row's type first because rows need not carry every
        	// field, and a missing field is skipped. Example: a qty of -5 becomes 5 and a
        	// locamount of -120.00 becomes 120.00, while positive values stay unchanged.
        	IDataEntityProperty qtyproperty = row.getDataEntityType().getProperties().get("materialentry.qty");
            if(Objects.nonNull(qtyproperty)) {
            	BigDecimal qty = row.getBigDecimal("materialentry.qty");
                row.set("materialentry.qty", qty.abs());
            }
        	
        	IDataEntityProperty basicqtyproperty = row.getDataEntityType().getProperties().get("materialentry.basicqty");
            if(Objects.nonNull(basicqtyproperty)) {
            	BigDecimal basicqty = row.getBigDecimal("materialentry.basicqty");
                row.set("materialentry.basicqty", basicqty.abs());
            }
            
            IDataEntityProperty asstqtyproperty = row.getDataEntityType().getProperties().get("materialentry.asstqty");
            if(Objects.nonNull(asstqtyproperty)) {
            	BigDecimal asstqty = row.getBigDecimal("materialentry.asstqty");
                row.set("materialentry.asstqty", asstqty.abs());
            }
            
            IDataEntityProperty unmatchqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchqty");
            if(Objects.nonNull(unmatchqtyproperty)) {
            	BigDecimal unmatchqty = row.getBigDecimal("materialentry.unmatchqty");
                row.set("materialentry.unmatchqty", unmatchqty.abs());
            }
            
            IDataEntityProperty unmatchbaseqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchbaseqty");
            if(Objects.nonNull(unmatchbaseqtyproperty)) {
            	BigDecimal unmatchbaseqty = row.getBigDecimal("materialentry.unmatchbaseqty");
                row.set("materialentry.unmatchbaseqty", unmatchbaseqty.abs());
            }
            
            IDataEntityProperty locamountproperty = row.getDataEntityType().getProperties().get("materialentry.locamount");
            if(Objects.nonNull(locamountproperty)) {
            	BigDecimal locamount = row.getBigDecimal("materialentry.locamount");
                row.set("materialentry.locamount", locamount.abs());
            }
            
            IDataEntityProperty loctaxproperty = row.getDataEntityType().getProperties().get("materialentry.loctax");
            if(Objects.nonNull(loctaxproperty)) {
            	BigDecimal loctax = row.getBigDecimal("materialentry.loctax");
                row.set("materialentry.loctax", loctax.abs());
            }
            
            IDataEntityProperty loctaxamountproperty = row.getDataEntityType().getProperties().get("materialentry.loctaxamount");
            if(Objects.nonNull(loctaxamountproperty)) {
            	BigDecimal loctaxamount = row.getBigDecimal("materialentry.loctaxamount");
                row.set("materialentry.loctaxamount", loctaxamount.abs());
            }
        }
        // The property set is read from the first row only, so every row on the page is assumed to
        // share that row's type.
        DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
        if(properties.containsKey(KEY_MaterialName) && properties.containsKey(KEY_Material)) {
        	for (DynamicObject row : rows) {
        		DynamicObject material = (DynamicObject) row.get(KEY_Material);
                // Existing non-empty name text is kept. Only blank or null text that has a
                // non-null material is overwritten.
                if (StringUtils.isEmpty(row.getString(KEY_MaterialName)) && Objects.nonNull(material)) {
                	row.set(KEY_MaterialName, material.get("name"));
                }
    		}
        }else{
        	return rows;
        }
        return rows;

    }
   
    /**
     * 合计列数量统一处理为正数
     */
    @Override
	public List<SummaryResult> getSummaryResults() {
    	List<SummaryResult> summaryResults = super.getSummaryResults();    	
    	for (SummaryResult summaryResult : summaryResults) {
    		String fieldName = summaryResult.getFieldName();
    		// Summary field names are matched without the materialentry prefix used in getData and
    		// cover the same eight fields. Example: a qty total of -12 is shown as 12.
    		if ("qty".equals(fieldName) || "basicqty".equals(fieldName) || "asstqty".equals(fieldName)
    				|| "unmatchqty".equals(fieldName) || "unmatchbaseqty".equals(fieldName)
    				|| "locamount".equals(fieldName) || "loctax".equals(fieldName) 
    				|| "loctaxamount".equals(fieldName)) {
    			NumberPrecision numberPrecision = summaryResult.getNumberPrecision();
    			BigDecimal result = numberPrecision.getResult();    	
    			// Null totals are left as they are.
    			if(result!= null){
    				numberPrecision.setResult(result.abs());
    				summaryResult.setNumberPrecision(numberPrecision);
    			}    			   			
    			
    		}
    	}
		return summaryResults;
	}
}
