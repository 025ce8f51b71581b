/*
 * Backs a filter form for third-party (e-commerce) reconciliation. It registers picker filters:
 * payment bills are limited to the current "srctype" source, and settlement and purchase orgs to
 * the user's permitted orgs unless the user holds all-org permission. Business types are limited
 * to those of "mal_order" with a fixed bill type. After a successful "check" operation, it
 * regenerates the reconciliation for the chosen payment bill, updates invoice state for its
 * e-commerce child orders, returns the filter map to the parent and opens the
 * "pur_thirdcheckorder" list. When that list closes, this form closes too, unless its own custom
 * params carry "status". On new data it may retitle the form and fills the srctype options from
 * the opened e-commerce platforms.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.check.ThirdOrderCheckUtil;

/**
 * kd.scm.pur.formplugin.ThirdDataFilterPlugin
 * 三方对账过滤条件
 */
public class ThirdDataFilterPlugin extends AbstractFormPlugin {
	/**
	 * Passed with "mal_order" to BizTypeHelper to build the business-type picker filter.
	 */
	public static final long MALORDER_BILLTYPE_ID = 1317361223599179776L;

	/**
	 * initialize.<br>
	 */
	public void initialize() {
		super.initialize();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks reach beforeItemClick, which is empty, so toolbar work runs through
		// operations handled in afterDoOperation.
		this.addItemClickListeners("toolbarap");
		BasedataEdit paymentbillno = (BasedataEdit)this.getControl("paymentbillno");
		// srctype is read each time the picker opens, so changing the source changes the payment
		// bills offered next time.
		paymentbillno.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.addCustomQFilter(
				new QFilter("source", "=", getModel().getValue("srctype"))));

		BasedataEdit settleOrg = (BasedataEdit)this.getControl("settleorg");
		settleOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// Permissions are fetched for the current user on every open; users with all-org
			// permission get no filter at all.
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				beforeF7SelectEvent.addCustomQFilter(
						new QFilter("id","in",hasPermOrgResult.getHasPermOrgs()));
			}
		});

		BasedataEdit org = (BasedataEdit)this.getControl("org");
		org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				beforeF7SelectEvent.addCustomQFilter(
						new QFilter("id","in",hasPermOrgResult.getHasPermOrgs()));
			}
		});

		BasedataEdit bussinessType = (BasedataEdit) this.getView().getControl("businesstype");
		bussinessType.addBeforeF7SelectListener(beforeF7SelectEvent -> {			
			// An empty or null id list adds no filter, so every business type is offered.
			List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes("mal_order", MALORDER_BILLTYPE_ID);

			if (!CollectionUtils.isEmpty(bizTypeIds)) {
				beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", bizTypeIds));
			}
		});
	}

	/**
	 * 生成三方对账单并打开对账单列表
	 */
	private void openThirdCheck() {
		FormShowParameter param = null;
		IDataModel model = this.getModel();
		String billno = null;
		DynamicObject paymentbillno = (DynamicObject) model.getValue("paymentbillno");
		// With no payment bill chosen, billno stays null, generation is skipped and the list still
		// opens with a null "billno".
		if (null != paymentbillno) {
			billno = paymentbillno.getString("number");
		}
		boolean recheck = true;

		if (!StringUtils.isEmpty(billno)) {
			try {
				// The check order must be created first, because getEcChildOrderIds reads the
				// pur_thirdcheckorder rows it produces. Any exception is only shown, and the list
				// is opened anyway.
				ThirdOrderCheckUtil.createThirdCheckOrder(billno, recheck);
				List<String> ecChildOrderIds = this.getEcChildOrderIds(billno);
				ThirdOrderCheckUtil.updateInvoiceState(ecChildOrderIds,(String)this.getModel().getValue("srctype"));
			} catch (Exception e) {
				this.getView().showErrMessage(ResManager.loadKDString("对账发生错误", "ThirdDataFilterPlugin_0", "scm-pur-formplugin", new Object[0]), e.getMessage());
			}
		}

		Map<String, Object> params = new HashMap<>();
		// Starts from this form's own custom params, so the list receives them along with the
		// filter values added below.
		params.putAll(this.getView().getFormShowParameter().getCustomParams());
		params.put("billno", billno); //对账单号

		// Multi-select base data is a row collection whose "fbasedataid" holds each chosen record.
		// E.g. two selected orgs give a list of two Long ids.
		if (!CollectionUtils.isEmpty((Collection<?>) model.getValue("settleorg"))) {
			DynamicObjectCollection settleorgCollection = (DynamicObjectCollection) model.getValue("settleorg");
			List<Long> settleorgList = new ArrayList<>();
			for(DynamicObject settleorg : settleorgCollection) {
				settleorgList.add(Long.valueOf(String.valueOf(settleorg.getDynamicObject("fbasedataid").getPkValue())));
			}
			params.put("settleorg", settleorgList);
		}

		if (!CollectionUtils.isEmpty((Collection<?>) model.getValue("org"))) {
			DynamicObjectCollection orgCollection = (DynamicObjectCollection) model.getValue("org");
			List<Long> orgList = new ArrayList<>();
			for(DynamicObject org : orgCollection) {
				orgList.add(Long.valueOf(String.valueOf(org.getDynamicObject("fbasedataid").getPkValue())));
			}
			// The org selection is passed under "purorg", not under its field name.
			params.put("purorg", orgList);
		}

		if (!CollectionUtils.isEmpty((Collection<?>) model.getValue("businesstype"))) {
			DynamicObjectCollection businesstypeCol = (DynamicObjectCollection) model.getValue("businesstype");
			List<Long> businesstypeList = new ArrayList<>();
			for(DynamicObject businesstype : businesstypeCol) {
				businesstypeList.add(Long.valueOf(String.valueOf(businesstype.getDynamicObject("fbasedataid").getPkValue())));
			}
			params.put("businesstype", businesstypeList);
		}

		// The parent receives the same params map that is then handed to the list form.
		this.getView().returnDataToParent(params);
		//列表界面显示  
		param = BillFormUtil.assembleShowListFormParam("pur_thirdcheckorder", params,
				new CloseCallBack(this, "comfirmaction"));
		// The list's close callback carries action id "comfirmaction", which closedCallBack
		// matches by that exact spelling.
		this.getView().showForm(param);
	}
	
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("comfirmaction".equals(closedCallBackEvent.getActionId())) {
			Object status = this.getView().getFormShowParameter().getCustomParams().get("status");
			// Without a "status" parameter this filter form closes once the list it opened is
			// closed.
			if (null == status) {
				this.getView().close();
			}
		}
	}
	
	/**
	 * 查询对账单关联的电商子单号
	 * @param billno 对账单号
	 */
	public List<String> getEcChildOrderIds(String billno) {
		List<String> result = new ArrayList<>();

		// Child numbers are collected for every check-order row of the payment bill; empty ones
		// are skipped and duplicates are kept.
		DynamicObjectCollection chekOrderDynCol = QueryServiceHelper.query("pur_thirdcheckorder", "childbillno",
				new QFilter[] { new QFilter("paymentbillno", "=", billno) });

		for (DynamicObject chekOrderDyn : chekOrderDynCol) {
			String childbillno = chekOrderDyn.getString("childbillno");
			if (StringUtils.isNotEmpty(childbillno)) {
				result.add(childbillno);
			}
		}

		return result;
	}


	/**
	 * - 点击工具栏按钮前事件.<br>
	 * 
	 * @param evt 点击事件;
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();

		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// The reconciliation runs only when "check" returned a non-null, successful result.
		if ("check".equals(opKey) && operationResult != null && operationResult.isSuccess()) {
			openThirdCheck();
		}
	}

	/**
	 * - CreateNewData.<br>
	 * 
	 * @param e BizDataEventArgs.<br>
	 */
	public void createNewData(BizDataEventArgs e) {
		
	}

	/**
	 * - CreateNewData.<br>
	 * 
	 * @param e EventObject.<br>
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caption changes only when the form runs in the "mal" app and getDefaultMalVersion
		// returns true.
		if ("mal".equals(this.getView().getFormShowParameter().getAppId())
				&& MalOrderUtil.getDefaultMalVersion()) {
			this.getView().executeClientCommand("setCaption",
					new Object[] { ResManager.loadKDString("电商对账", "ThirdDataFilterPlugin_1", "scm-pur-formplugin", new Object[0]) });
		}
		// The flag is cleared before initSrctype, which replaces combo options on the control and
		// sets no model values.
		this.getModel().setDataChanged(false);
		initSrctype();
	}

	/**
	 * - 初始化单据源字段.<br>
	 */
	public void initSrctype() {
		ComboEdit srctypeComb = (ComboEdit) this.getControl("srctype");
		List<String> openedMalNos = EmalParamsUtil.getOpenedEmalNumberList();
		// If no platform is opened or the list is null, the combo keeps the items it already has.
		if (null != openedMalNos && !openedMalNos.isEmpty()) {

			List<EcPlatformEnum> ecPlatformEnums = new ArrayList<>(openedMalNos.size());
			openedMalNos.forEach(openedMalNo -> {
				// Each opened platform number maps to its enum in list order, so the combo keeps
				// that order.
				ecPlatformEnums.add(EcPlatformEnum.fromVal(openedMalNo));
			});

			List<ComboItem> items = new ArrayList<>(ecPlatformEnums.size());
			for (EcPlatformEnum ecPlatformEnum : ecPlatformEnums) {
				// Each option shows the platform's name and stores its val, which is what srctype
				// holds and what filters payment bills.
				ComboItem comboItem = new ComboItem(new LocaleString(ecPlatformEnum.getName()), ecPlatformEnum.getVal());
				items.add(comboItem);
			}

			srctypeComb.setComboItems(items);
		}
	}

}
