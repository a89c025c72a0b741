/*
 * Writes an audit-result flag into faudit_result of t_rim_invoice, matched by serial number,
 * through SQL on the "taxc" route. addResult sets "1", handledResult sets "2", and delResult sets
 * "0" only for serials with no remaining row in the audit-result entity. Each UPDATE covers up to
 * 100 serials, and null or empty lists cause no database access.
 */
package kd.imc.irew.common.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.irew.common.constant.IrewEntityConstant;

/**
 * <p>标题: InvoiceUpdateService</p>
 */
public class InvoiceUpdateService {
    /**
     * This caps the placeholders per statement at 100 serials plus one for the status.
     */
    private static final int pageSize = 100;
    /**
     * @Description :修改发票审核结果 添加
     * @Description :@param serialList
     */
    public static void addResult(List<String> serialList) {
        if (!CollectionUtils.isEmpty(serialList)) {
            updateInvoice("1", serialList);
        }
    }

    /**
     * @Description :修改发票审核结果 删除
     * @Description :@param serialList
     */
    public static void delResult(List<String> serialList) {
        if (!CollectionUtils.isEmpty(serialList)) {
            deleteAuditResult(serialList);
        }
    }

    /**
     * @Description :修改发票审核结果 处理
     * @Description :@param serialList
     */
    public static void handledResult(List<String> serialList) {
        if (!CollectionUtils.isEmpty(serialList)) {
            updateInvoice("2", serialList);
        }
    }

    private static void updateInvoice(String status,List<String> serialList) {
        if (!CollectionUtils.isEmpty(serialList)) {
            StringBuilder sqlBuf = new StringBuilder();
            List<Object> params = new ArrayList<>(pageSize + 1);
            int count = 0;
            for (String serial : serialList) {
                // A count of zero starts a new statement, so the buffer and parameters are
                // rebuilt, with the status bound first to match the first placeholder.
                if (count == 0) {
                    sqlBuf = new StringBuilder();
                    params = new ArrayList<>(pageSize + 1);
                    sqlBuf.append("update t_rim_invoice set faudit_result=? where fserial_no in(");
                    params.add(status);
                } else if (count > 0) {
                    sqlBuf.append(',');
                }
                count++;
                sqlBuf.append('?');
                params.add(serial);
                // A full batch is executed and the count reset; for example, 250 serials give
                // statements of 100 and 100, and the last 50 are flushed after the loop.
                if (count >= pageSize) {
                    sqlBuf.append(')');
                    update(sqlBuf.toString(), params.toArray());
                    count = 0;
                }
            }
            if (count > 0) {
                sqlBuf.append(')');
                update(sqlBuf.toString(), params.toArray());
            }
        }
    }

    private static void update(String sql, Object[] params) {
        DB.execute(DBRoute.of("taxc"), sql, params);
    }

    private static void deleteAuditResult(List<String> serialList) {
        int count =0;
        List<String> queryList = new ArrayList<>(pageSize);
        List<String> deleteList = new ArrayList<>(pageSize);
        for (String serial : serialList) {
            count++;
            queryList.add(serial);
            if (count >= pageSize) {
                deleteList.addAll(getDeleteSerial(queryList));
                // getDeleteSerial returns the same list object, so its contents must be copied
                // into deleteList before the list is cleared for reuse.
                queryList.clear();
                count = 0;
            }
        }
        if (count > 0) {
            deleteList.addAll(getDeleteSerial(queryList));
        }
        // Serials that still have any audit result keep their current flag.
        updateInvoice("0",deleteList);
    }

    private static List<String> getDeleteSerial(List<String> serialList) {
        if(!CollectionUtils.isEmpty(serialList)) {
            DynamicObjectCollection collect = QueryServiceHelper.query(IrewEntityConstant.AUDIT_RESULT, "serial_no", new QFilter[]
                    {new QFilter("serial_no", "in", serialList)});
            if (collect != null) {
                List<String> list =new ArrayList<>(pageSize);
                for (DynamicObject obj : collect) {
                    list.add(obj.getString("serial_no"));
                }
                // The query filters only by serial, so a result under any engine or scheme keeps
                // that serial from being reset; this call changes the list that was passed in.
                serialList.removeAll(list);
            }
        }
        return  serialList;
    }
}
