// Stand-in for the app's back-end server: one registered POS terminal (its account, the shop and
// store it belongs to, and the optional old ECode terminal used by the binary channel).
package com.belvalor.standin;

public class Terminal {
    public final String posNo;
    public volatile String password;
    public volatile String name;
    public volatile String shopId, shopName;
    public volatile String storeId, storeName, storeTel;

    /** Old ECode terminal (digits), its password and enterprise name; null when the terminal has none. */
    public volatile String oldPosNo, oldPosPwd, enterpriseName;
    /** Last ECode serial number accepted from this terminal (handed back by T01 as field 8). */
    public volatile long serial;
    /** ECode security key issued by the last successful T01, null before. */
    public volatile String securityKey;

    public Terminal(String posNo, String password, String name, String shopId, String shopName,
                    String storeId, String storeName, String storeTel) {
        this.posNo = posNo;
        this.password = password;
        this.name = name;
        this.shopId = shopId;
        this.shopName = shopName;
        this.storeId = storeId;
        this.storeName = storeName;
        this.storeTel = storeTel;
    }

    public Terminal withOldTerminal(String oldPosNo, String oldPosPwd, String enterpriseName) {
        this.oldPosNo = oldPosNo;
        this.oldPosPwd = oldPosPwd;
        this.enterpriseName = enterpriseName;
        return this;
    }

    /** The old terminal number as the app packs it on the ECode channel: "F" + number when odd, upper-case hex text. */
    public String ecodeId() {
        if (oldPosNo == null || oldPosNo.isEmpty())
            return null;
        return (oldPosNo.length() % 2 == 0 ? oldPosNo : "F" + oldPosNo).toUpperCase();
    }
}
