package kd.imc.irew.common.engine.impl.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Runs one invoice job on a worker thread. taskType picks whether it is a submit or a query.
 */
public class FalseInvoiceTask implements Runnable{


    private Object engineId;
    private String engineLv;
    private String schemeLv;
    private Object schemeId;
    private List<DynamicObject> invoices;
    //提交  查询
    private String taskType;

    public FalseInvoiceTask(Object engineId,
                            String engineLv,
                            String schemeLv,
                            Object schemeId,
                            List<DynamicObject> invoices) {
        this.engineId = engineId;
        this.engineLv = engineLv;
        this.schemeLv = schemeLv;
        this.schemeId = schemeId;
        this.invoices = invoices;
        this.taskType = "submit";
    }

    /**
     * Leaves taskType null, so run() takes the query branch and never uses the other fields.
     */
    public FalseInvoiceTask() {
    }

    @Override
    public void run() {
        // Any value other than "submit", including null, runs a query.
        if (StringUtils.equals(taskType, "submit")) {
            FalseInvoiceSubmitSysService submitService = new FalseInvoiceSubmitSysService();
            submitService.submit(engineId, engineLv, schemeLv, schemeId, invoices);
        } else {
            FalseInvoiceQuerySysService queryService = new FalseInvoiceQuerySysService();
            queryService.query();
        }
    }
}
