/*
 * Mutable bean for one comparison, with each side given as entity and field, as a literal value or
 * as a column, plus bracket and logic text that join it to neighbouring filters.
 */
package kd.imc.irew.common.query.model;

/**
 * 查询条件：左侧（实体字段、值或列）运算符 右侧（实体字段、值或列）
 */
public class QueryFilter {
    /**
     * A side may leave its unused parts null; toString then prints those parts as null.
     */
    private String leftEntity;
    private String leftField;
    private String leftValue;
    private String leftColumn;
    private String rightEntity;
    private String rightField;
    private String rightValue;
    private String rightColumn;
    private String cp;
    /**
     * This class never builds or checks the bracket and logic text; it only returns them.
     */
    private String leftBracket;
    private String rightBracket;
    private String logic;

    public String getLeftEntity() {
        return leftEntity;
    }

    public void setLeftEntity(String leftEntity) {
        this.leftEntity = leftEntity;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public String getLeftColumn() {
        return leftColumn;
    }

    public String getRightEntity() {
        return rightEntity;
    }

    public void setRightEntity(String rightEntity) {
        this.rightEntity = rightEntity;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getRightColumn() {
        return rightColumn;
    }

    public void setRightColumn(String rightColumn) {
        this.rightColumn = rightColumn;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    /**
     * 关联条件按内容去重，相同内容得到相同文本
     */
    @Override
    public String toString() {
        // Brackets and logic are left out, so filters that differ only there give equal text.
        // Example: left side rim_invoice.saler_name, cp 502, right value 甲 gives
        // rim_invoice.saler_name|null|null 502 null.null|甲|null.
        return leftEntity + '.' + leftField + '|' + leftValue + '|' + leftColumn + ' ' + cp + ' ' + rightEntity + '.'
                + rightField + '|' + rightValue + '|' + rightColumn;
    }
}
