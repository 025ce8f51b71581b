/*
 * Guards two list operations on quality rectification bills and follows one of them up. Before
 * "unaudit" it loads the selected bills, cancels the operation if any has srctype "2", and reports
 * each blocked billno, choosing a tip for one bill or a titled message box for several by counting
 * newlines with getLines. Before "confirmbefore" it allows at most one selected row, and once that
 * operation succeeds it opens the first successfully processed bill in an edit tab with a
 * "confirm" parameter.
 */
package kd.scm.pur.formplugin.list;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * 质量整改单列表插件
 *
 */
public final class PurQualityRectificList extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
		super.beforeDoOperation(beforeDoOperationEventArgs);
		ListSelectedRowCollection listSelectedData = beforeDoOperationEventArgs.getListSelectedData();
		Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
		String operateKey = ((AbstractOperate) beforeDoOperationEventArgs.getSource()).getOperateKey();
		switch (operateKey) {
		case "unaudit":
			StringBuilder sb = new StringBuilder();
			// Only id, billno and srctype are read, and one flagged bill is enough to cancel the
			// unaudit for every selected row, not just the flagged one.
			QFilter qf = new QFilter("id", "in", primaryKeyValues);
			DynamicObjectCollection qualityrectifics = QueryServiceHelper.query("pur_qualityrectific",
					"id,billno,srctype", new QFilter[]{qf});
			for (DynamicObject rectific : qualityrectifics) {
				String srctype = rectific.getString("srctype");
				String billno = rectific.getString("billno");
				if ("2".equals(srctype)) {
					beforeDoOperationEventArgs.setCancel(true);
					String errmsg = MessageFormat.format(
						ResManager.loadKDString("{0}：星瀚质量云同步生成的质量整改单不能反审核。",
							"PurQualityRectificList_0", "scm-pur-formplugin"), billno);
					// Each message ends with the platform line separator, which contains "\n" on
					// common platforms, so getLines returns the number of blocked bills.
					sb.append(errmsg).append(System.lineSeparator());
				}
			}
			if (beforeDoOperationEventArgs.isCancel()) {
				int lines = getLines(sb);
				// Example: two blocked bills give two newlines, so the titled message box is used,
				// while one blocked bill gives a tip. If the cancel was set elsewhere and no
				// message was built, lines is 0 and an empty tip is shown.
				if (lines <= 1) {
					getView().showTipNotification(sb.toString());
				} else {
					String title = ResManager.loadKDString("反审核质量整改单失败", "PurQualityRectificList_1",
							"scm-pur-formplugin");
					getView().showMessage(title, sb.toString(), MessageTypes.Default);

				}
			}
			break;
		case "confirmbefore":
			// Zero or one selected row passes untouched, while a null key array or two or more
			// rows falls through to the tip and the cancel below.
			if (primaryKeyValues != null && primaryKeyValues.length <= 1) {
				return;
			} else {
				getView().showTipNotification(ResManager.loadKDString("一次只能处理单个质量整改单。",
						"ScpQualityRectificList_2", "scm-scp-formplugin"));
			}
			beforeDoOperationEventArgs.setCancel(true);
			break;
		default:
			break;
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case "confirmbefore":
				if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
					List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
					if (CollectionUtils.isEmpty(successPkIds)) {
						return;
					}
					// Only the first success id is opened, and the cast below requires the primary
					// key to be a Long.
					Object primaryId = args.getOperationResult().getSuccessPkIds().get(0);
	            	Map<String, Object> params = new HashMap<>(8);
	            	params.put("confirm", "confirm");
	            	getView().showForm(BillFormUtil.assembleShowBillFormParam("pur_qualityrectific",    
	            			ShowType.MainNewTabPage, OperationStatus.EDIT,
	            			(Long) primaryId, params, null));
	            }
				break;
		default:
			break;
		}
	}
	
	private int getLines(StringBuilder sb) {
		if (sb == null) {
			return 0;
		}
		// Counts "\n" occurrences rather than visible lines, so text without a trailing newline
		// counts one fewer than it shows.
		Pattern p = Pattern.compile("\n");
		Matcher m = p.matcher(sb.toString());
		int j = 0;
		while (m.find()) {
			j++;
		}
		return j;
	}
}
