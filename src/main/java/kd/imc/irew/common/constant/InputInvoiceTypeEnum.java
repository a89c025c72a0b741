/*
 * Lists input invoice types, each with a Long code and a display name. Static helpers take a raw
 * code and test it against the constants with Long.equals. needCheckTypes and needCheck cover the
 * same ten types, and getEntity maps a code to the entity name that stores that kind of invoice. A
 * null code, or one matching no constant, is never an error: needCheck gives false and getEntity
 * gives an empty string.
 */
package kd.imc.irew.common.constant;

public enum InputInvoiceTypeEnum {

    /**
     * 全部
     */
    ALL_INVOICE(0l,"全部"),

    /**
     * 电子普票
     */
    ORDINARY_ELECTRON(961634333825754112l,"电子普通发票"),
    /**
     * 电子专票
     */
    SPECIAL_ELECTRON(961639304377984000l,"电子专用发票"),
    /**
     * 全电普票
     */
    ELECTRIC_ORDINARY(1376129501813207040l,"全电普票"),

    /**
     * 全电专票
     */
    ELECTRIC_SPECIAL(1376129725579325440l,"全电专票"),
    /**
     * 纸质普票
     */

    ORDINARY_PAPER(961639799666521088l,"纸质普通发票"),

    /**
     * 纸质专票
     */
    SPECIAL_PAPER(961640097369875456l,"纸质专用发票"),


    /**
     * 普通卷票
     */
    ORDINARY_ROLL(961640365939504128l,"普通纸质卷票"),

    /**
     * 通行费电子
     */
    TOLL_ELECTRON(961642468384760832l,"通行费电子发票"),

    /**
     * 机打
     */
    GENERAL_PAPER(961640584051745792l,"通用机打纸质发票"),

    /**
     * 机打电票
     */
    GENERAL_ELECTRON(1064297140039193600l,"通用机打电子发票"),

    /**
     * 机动车
     */
    MOTOR_INVOICE(961641829533496320l,"机动车销售发票"),

    /**
     * 二手车
     */
    USEDCAR_INVOICE(961641980209718272l,"二手车销售发票"),

    /**
     * 火车票
     */
    TRAIN_INVOICE(961640926684439552l,"火车/高铁票"),

    /**
     * 飞机行程单
     */
    AIR_INVOICE(961641064953820160l,"飞机行程单"),

    /**
     * 客运汽车票
     */
    TRANSPORT_INVOICE(961642651029877760l,"公路汽车票"),

    /**
     * 轮船票
     */
    BOAT_INVOICE(961642939052733440l,"轮船票"),

    /**
     * 出租车票
     */
    TAXI_INVOICE(961640786812744704l,"出租车票"),

    /**
     * 定额发票
     */
    QUOTA_INVOICE(961642274356212736l,"定额发票"),

    /**
     * 过路桥费
     */
    ROAD_BRIDGE(961642798694589440l,"过路桥费发票"),

    /**
     * 其他单据
     */
    OTHER_INVOICE(961641254855173120l,"其他票"),

    /**
     * 完税证明
     */
    TAX_PROOF(1153677132925255680l,"完税证明"),


    /**
     * 海关进口专用缴款书
     */
    HGJKS(961643098478273536l,"海关缴款书"),

    /**
     * 火车票退票凭证
     */
    TRAIN_REFUND(1289853151331127296l,"火车票退票凭证"),

    /**
     * 财政电子票据
     */
    FINANCIAL_INVOICE(1289853364628262912l,"财政电子票据")




    ;


    /**
     * Enum constructors are implicitly private; the long literals in the constants are boxed to
     * Long here.
     */
    InputInvoiceTypeEnum(Long code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * The code is a boxed Long, so the helpers compare with equals rather than ==, which on Long
     * would compare references for values this large.
     */
    private Long code;

    private String name;

    /**
     * Builds a new array on each call, so callers may change it without affecting later calls; it
     * must list the same ten codes that needCheck tests.
     */
    public static Long[] needCheckTypes(){
        return new Long[]{ SPECIAL_PAPER.code,SPECIAL_ELECTRON.code,MOTOR_INVOICE.code, TOLL_ELECTRON.code,USEDCAR_INVOICE.code,ORDINARY_ELECTRON.code,ORDINARY_PAPER.code,ORDINARY_ROLL.code,ELECTRIC_SPECIAL.code,ELECTRIC_ORDINARY.code};
    }
    /**
     * Returns true only for those ten codes. Long.equals returns false for null or for another
     * boxed type such as Integer, so those inputs give false.
     */
    public static Boolean needCheck(Long code){
       return  SPECIAL_PAPER.code.equals(code)||SPECIAL_ELECTRON.code.equals(code)||MOTOR_INVOICE.code.equals(code)
                ||TOLL_ELECTRON.code.equals(code)||USEDCAR_INVOICE.code.equals(code)||ORDINARY_ELECTRON.code.equals(code)
               ||ORDINARY_PAPER.code.equals(code)||ORDINARY_ROLL.code.equals(code)||ELECTRIC_SPECIAL.code.equals(code)||ELECTRIC_ORDINARY.code.equals(code);
    }

    /**
     * Tests the code against each group in turn and returns the first match. For example,
     * BOAT_INVOICE's code gives "rim_inv_transport", which it shares with TRANSPORT_INVOICE, and
     * ALL_INVOICE's 0 gives the main entity "rim_invoice".
     */
    public static String getEntity(Long code){
        // Several types share one entity: the electronic, paper and roll ordinary types all land
        // in the ordinary entity.
        if(ORDINARY_ELECTRON.code.equals(code)|| ORDINARY_PAPER.code.equals(code)||ORDINARY_ROLL.code.equals(code)){
                return "rim_inv_ordinary";
        }else if(SPECIAL_PAPER.code.equals(code)|| SPECIAL_ELECTRON.code.equals(code)){
            return "rim_inv_special";
        }else if(ELECTRIC_ORDINARY.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)){
            return "rim_inv_electric";
        }else if(AIR_INVOICE.code.equals(code)){
            return "rim_inv_air";
        }else if(TOLL_ELECTRON.code.equals(code)){
            return "rim_inv_toll";
        }else if(MOTOR_INVOICE.code.equals(code)){
            return "rim_inv_motor";
        }else if(USEDCAR_INVOICE.code.equals(code)){
            return "rim_inv_usedcar";
        }else if(GENERAL_PAPER.code.equals(code)|| GENERAL_ELECTRON.code.equals(code)|| ROAD_BRIDGE.code.equals(code)){
            return "rim_inv_general";
        }else if(TRAIN_INVOICE.code.equals(code)){
            return "rim_inv_train";
        }else if(TRANSPORT_INVOICE.code.equals(code) || BOAT_INVOICE.code.equals(code)){
            return "rim_inv_transport";
        }else if(TAXI_INVOICE.code.equals(code)){
            return "rim_inv_taxi";
        }else if(QUOTA_INVOICE.code.equals(code)){
            return "rim_inv_quota";
        }else if(OTHER_INVOICE.code.equals(code)){
            return "rim_inv_other";
        }else if(TAX_PROOF.code.equals(code)){
            return "rim_inv_tax_proof";
        }else if (ALL_INVOICE.code.equals(code)){
            return "rim_invoice";
        }else if(HGJKS.code.equals(code)){
            return "rim_inv_custom";
        }else if (TRAIN_REFUND.code.equals(code)){
            return "rim_inv_train_refund";
        }else if (FINANCIAL_INVOICE.code.equals(code)){
            return "rim_inv_financial";
        } else {
            return "";
        }
    }

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
