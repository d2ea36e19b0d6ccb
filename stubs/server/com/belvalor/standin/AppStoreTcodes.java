// Stand-in for the app's back-end server: the ECode "app store" transactions of the binary
// channel – T01, the old-terminal login that issues a new security key.
package com.belvalor.standin;

import com.belvalor.ecode.entity.ECodeUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class AppStoreTcodes {
    private AppStoreTcodes() {
    }

    static void register(ECodeChannel channel) {
        channel.register("T01", AppStoreTcodes::t01);
    }

    /**
     * Fields in: 1 (type '5') raw MD5 of the old password, 2 software version, 3 menu version.
     * Out on success: 6 new security key, 7 server time, 8 the terminal's last serial (decimal), 11 enterprise name.
     */
    static ECodeChannel.Reply t01(StandInServer server, ECodeChannel.Request req) {
        Terminal t = server.terminalByEcodeId(req.terminal);
        if (t == null)
            return ECodeChannel.Reply.fail("03", "终端未登记");
        ECodeChannel.Field pwd = req.field(1);
        byte[] expected = t.oldPosPwd == null || t.oldPosPwd.trim().isEmpty() ? new byte[0]
                : ECodeUtil.md5(t.oldPosPwd.getBytes(StandardCharsets.UTF_8));
        if (pwd == null || !MessageDigest.isEqual(expected, pwd.body))
            return ECodeChannel.Reply.fail("55", "终端密码错误");
        String key = server.issueSecurityKey(t);
        return ECodeChannel.Reply.ok()
                .add(6, key)
                .add(7, StandInServer.now())
                .add(8, String.valueOf(t.serial))
                .add(11, t.enterpriseName == null ? "" : t.enterpriseName)
                .signWith(key);
    }
}
