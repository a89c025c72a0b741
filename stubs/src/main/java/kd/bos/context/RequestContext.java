/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private final String tenantId;
    private final long orgId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public RequestContext(String tenantId, long orgId) {
        this.tenantId = tenantId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
