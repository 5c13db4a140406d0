/*
 * Expands %...% tokens in debugger messages with values read from an emulated Z80 system.
 * handleMessage finds each token, passes its text to evaluate, and splices the result back in,
 * restarting the scan on the rebuilt message. evaluate handles the keywords ZEROCLKS and ALLREGS,
 * the conditional form cond%then;else; and plain expressions printed as two-digit hex. An
 * anonymous VariableProvider resolves expression variables from registers, the Z and C flags,
 * memory bytes and cycle counters. ZEROCLKS and LASTCLKS share counterReference on the single
 * instance, so LASTCLKS measures from the most recent ZEROCLKS in any message.
 */
package platform.debugger.messages;

import components.video.TMS9918A;

import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import platform.debugger.SystemDebugger;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.MSX;
import system.MasterSystem;

public class Z80MessageHandler implements MessageHandler {

    private static Z80MessageHandler instance;

    /**
     * Function table for expressions: every name is reported constant and non-boolean, and every
     * call yields 0.
     */
    private static final FunctionProvider functions = new FunctionProvider() {

        @Override
        public boolean isConstant(String name) {
            return true;
        }

        @Override
        public boolean isBoolean(String name) {
            return false;
        }

        @Override
        public int call(String name, int[] args) {
            return 0;
        }

    };

    /**
     * Counter value captured by the last ZEROCLKS; it is 0 until then.
     */
    protected int counterReference;

    Z80MessageHandler() {
    }

    public static Z80MessageHandler getInstance() {
        if (instance == null) {
            instance = new Z80MessageHandler();
        }
        return instance;
    }

    @Override
    public String handleMessage(final EmulatableSystem sys, String message) {
        int start = message.indexOf('%');
        int end = message.indexOf('%', start + 1);
        // The space test runs once. indexOf returns -1 when no space follows, and masking with
        // 0x7FFFFFFF turns that into Integer.MAX_VALUE. Expansion therefore proceeds when the
        // first space after the first '%' lies beyond the second '%' or is absent. A message with
        // fewer than two '%' leaves end at -1 and is returned unchanged.
        if ((message.indexOf(' ', start + 1) & 0x7FFFFFFF) > end) {
            while (end >= 0) {
                int n, p = message.indexOf(';', end + 1), n1 = p < 0 ? -1 : message.indexOf(';', p + 1);
                // When two ';' follow the closing '%', the token may be in conditional form, and
                // end is moved past the second ';' so that evaluate receives cond%then;else; with
                // its trailing ';'. This happens when the message has a '?' anywhere, when no
                // further '%' follows, or when the first ';' comes before the next '%'. Otherwise
                // n skips just the closing '%'.
                if (n1 > 0) {
                    int q = message.indexOf('?'), m = message.indexOf('%', end + 1);
                    if (q >= 0 || m < 0 || p < m) {
                        end = n1 + 1;
                        n = end;
                    } else {
                        n = end + 1;
                    }
                } else {
                    n = end + 1;
                }
                // Example: in A=%a==1%one;two;! start is 2 and end is 7. The semicolons sit at 11
                // and 15 and no '%' follows, so end becomes 16, evaluate gets a==1%one;two; and
                // the remainder is !, giving A=one! or A=two!.
                message = message.substring(0, start) + evaluate((DebuggableSystem) sys, message.substring(start + 1, end)) + message.substring(Math.min(message.length(), n));
                start = message.indexOf('%');
                end = message.indexOf('%', start + 1);
            }
        }
        return message;
    }

    private String evaluate(final DebuggableSystem system, String expr) {
        // An empty token, from %%, expands to nothing.
        if (expr.isEmpty()) {
            return expr;
        }
        if ("ZEROCLKS".equals(expr)) {
            // ZEROCLKS only records the counter and expands to an empty string.
            counterReference = getCounter(system);
            return "";
        }
        if ("ALLREGS".equals(expr)) {
            return allRegsToString(system);
        }
        // Only readValue and getValue are supported. The other provider methods throw
        // UnsupportedOperationException, which evaluate does not catch.
        VariableProvider provider = new VariableProvider() {

            @Override
            public int readLocation(final String type, final int address, final boolean wordSize)
                    throws UnknownVariableException {
                throw new UnsupportedOperationException();
            }

            @Override
            public int readValue(final int address, boolean postIndex, boolean indirect) {
                // A memory read returns the byte at the address; the postIndex and indirect flags
                // are not used.
                return system.peekByte(address);
            }

            @Override
            public boolean isConstantRead(int location) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getBankAt(int type) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long mapBank(int type, int relative) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isConstant(String name) throws UnknownVariableException {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getValue(String name, boolean indirect) throws UnknownVariableException {
                // Names of one or two characters are tried as flags and registers first. zf and cf
                // return 1 or 0 for the flag named Z or C; if no such flag exists, they fall
                // through to the register search.
                if (name.length() <= 2) {
                    if ("zf".equals(name)) {
                        String[] a = system.getFlagNames();
                        for (int i = 0; i < a.length; ++i) {
                            if ("Z".equals(a[i])) {
                                return system.isFlagSet(i) ? 1 : 0;
                            }
                        }
                    }
                    if ("cf".equals(name)) {
                        String[] a = system.getFlagNames();
                        for (int i = 0; i < a.length; ++i) {
                            if ("C".equals(a[i])) {
                                return system.isFlagSet(i) ? 1 : 0;
                            }
                        }
                    }
                    String[] a = system.getRegisterNames();
                    // Registers are matched whole and case-insensitively. A two-letter register
                    // also answers for its halves, first letter the high byte and second the low,
                    // so with HL = 0x1234, h gives 0x12 and l gives 0x34. Registers are scanned in
                    // order and the first match wins.
                    for (int i = 0; i < a.length; ++i) {
                        if (a[i].equalsIgnoreCase(name)) {
                            return system.getRegisterValue(i);
                        }
                        if (a[i].length() == 2) {
                            if (a[i].substring(0, 1).equalsIgnoreCase(name)) {
                                return system.getRegisterValue(i) >> 8;
                            } else if (a[i].substring(1).equalsIgnoreCase(name)) {
                                return system.getRegisterValue(i) & 0xFF;
                            }
                        }
                    }
                }
                // Longer names, and short ones that matched nothing, are checked against the
                // counter and bank keywords. Anything else raises UnknownVariableException, which
                // evaluate turns into the token text.
                if ("SCANLINE".equals(name)) {
                    return system.getScanline();
                } else if ("ROMBANK".equals(name)) {
                    return getRomBank(system);
                } else if ("SRAMBANK".equals(name)) {
                    return getSramBank(system);
                } else if ("VRAMBANK".equals(name)) {
                    return getVramBank(system);
                } else if ("WRAMBANK".equals(name)) {
                    return getWramBank(system);
                } else if ("TOTALCLKS".equals(name)) {
                    return getCounter(system);
                } else if ("CLKS2VBLANK".equals(name)) {
                    return calcCyclesUntilVBlank((DebuggableSystem) system);
                } else if ("LASTCLKS".equals(name)) {
                    // Counter difference, moved up by one frame when negative and masked to 17 bits,
                    // so a frame boundary after ZEROCLKS still gives a positive count.
                    int d = getCounter(system) - counterReference;
                    return (d < 0 ? d + system.getCyclesPerFrame() : d) & getCounterMask(system);
                }
                throw new UnknownVariableException(name);
            }

        };
        // Conditional form cond%then;else;: the condition is what precedes the first '%', the then
        // part runs to the next ';' and the else part to the ';' after it. With a '?' in the
        // token, the chosen branch (the then part after its '?', or the else part) is passed
        // through handleMessage, so it can hold further tokens. Without a '?', the branch text is
        // returned as is.
        if (expr.charAt(expr.length() - 1) == ';') {
            int n = expr.indexOf('%'), p = expr.indexOf(';', n), q = expr.indexOf('?');
            String pr = expr.substring(n + 1, p), pi = expr.substring(p + 1, expr.indexOf(';', p + 1));
            expr = expr.substring(0, n);
            try {
                if (q >= 0) {
                    return new Expression(expr.charAt(0) == '(' ? "@" + expr : expr, SystemDebugger.getTokenizer()).isTrue(provider, functions) ? handleMessage(system, pr.substring(pr.indexOf('?') + 1)) : handleMessage(system, pi);
                } else {
                    return new Expression(expr.charAt(0) == '(' ? "@" + expr : expr, SystemDebugger.getTokenizer()).isTrue(provider, functions) ? pr : pi;
                }
            } catch (UnknownVariableException ex) {
                return expr;
            } catch (ParseException ex) {
                // A parse error falls through to the plain evaluation below, with expr already cut
                // down to the condition.
                ex.printStackTrace();
            }
        }
        try {
            // Plain results are printed in uppercase hex with at least two digits. An unknown
            // variable or a parse error returns the token text unchanged.
            return String.format("%02X", new Expression(expr.charAt(0) == '(' ? "@" + expr : expr, SystemDebugger.getTokenizer()).getValue(provider, functions));
        } catch (UnknownVariableException ex) {
            return expr;
        } catch (ParseException ex) {
            ex.printStackTrace();
            return expr;
        }
    }

    /**
     * Register indices 3, 0, 1, 2, 4, 5 and 6 are labelled af, bc, de, hl, ix, iy and sp, and pc
     * comes from getPrevPC rather than a register index.
     */
    protected String allRegsToString(DebuggableSystem system) {
        return String.format("af=%04X bc=%04X de=%04X hl=%04X ix=%04X iy=%04X sp=%04X pc=%04X",
                system.getRegisterValue(3), system.getRegisterValue(0),
                system.getRegisterValue(1), system.getRegisterValue(2),
                system.getRegisterValue(4), system.getRegisterValue(5),
                system.getRegisterValue(6), system.getPrevPC()
        );
    }

    protected int calcCyclesUntilVBlank(DebuggableSystem system) {
        // Systems other than MasterSystem and MSX report 0 cycles to vblank, so their getCounter
        // equals getCyclesPerFrame.
        if (system instanceof MasterSystem) {
            return calcCyclesUntilVBlank((MasterSystem) system);
        } else if (system instanceof MSX) {
            return calcCyclesUntilVBlank((MSX) system);
        } else {
            return 0;
        }
    }

    private static int calcCyclesUntilVBlank(MasterSystem system) {
        // total scanlines per frame, chosen from the CPU clock
        int lines = system.getCyclesPerSecond() == 3546895 ? 313 : 262;
        TMS9918A.State vdPstate = system.getState().getVDPstate();
        int timer = vdPstate.getTimer();
        if (vdPstate.getLine() > 192) {
            return timer + (lines - vdPstate.getLine() - 1 + 192) * 228;
        } else if (vdPstate.getLine() < 192) {
            return timer + (192 - vdPstate.getLine() - 1) * 228;
        } else {
            return timer;
        }
    }

    private static int calcCyclesUntilVBlank(MSX system) {
        // total scanlines per frame, chosen from the CPU clock
        int lines = system.getCyclesPerSecond() != 3579545 ? 313 : 262;
        TMS9918A.State vdPstate = system.getState().getVDPstate();
        // Unlike the MasterSystem version, any clock other than this one constant selects 313
        // lines; the countdown itself matches that version.
        int timer = vdPstate.getTimer();
        if (vdPstate.getLine() > 192) {
            return timer + (lines - vdPstate.getLine() - 1 + 192) * 228;
        } else if (vdPstate.getLine() < 192) {
            return timer + (192 - vdPstate.getLine() - 1) * 228;
        } else {
            return timer;
        }
    }

    protected int getRomBank(DebuggableSystem system) {
        return system.getBank2();
    }

    protected int getSramBank(DebuggableSystem system) {
        return system.getSRAMbank();
    }

    /**
     * No VRAM or WRAM bank is tracked here; both report 0.
     */
    protected int getVramBank(DebuggableSystem system) {
        return 0;
    }

    protected int getWramBank(DebuggableSystem system) {
        return 0;
    }

    protected int getCounter(DebuggableSystem system) {
        // Cycles into the frame measured from the vblank point: the frame length minus the cycles
        // still to go before vblank.
        return system.getCyclesPerFrame() - calcCyclesUntilVBlank(system);
    }

    protected int getCounterMask(DebuggableSystem system) {
        // LASTCLKS results are masked to 17 bits, so they range from 0 to 0x1FFFF.
        return 0x1FFFF;
    }

}
