/*
 * Decodes a debug-message record at the emulated program counter into text, reading emulated
 * memory and registers through DebuggableSystem. The record header holds a length byte at pc+1 and
 * a little-endian selector word at pc+4 and pc+5, and the payload starts at pc+6. The selector
 * picks one of four modes: inline text when it is zero, a bank-qualified string pointer from 1 to
 * 0xFF, a register-held string pointer from 0x100 to 0x1FF, and a printf-style format from 0x200
 * up. The class holds only this static method, and each call reads only the system passed in.
 */
package messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IllegalFormatException;

import system.DebuggableSystem;

public final class Z80MessageParser {

    /**
     * Private, so the class is never instantiated.
     */
    private Z80MessageParser() {
    }

    /**
     * The inline, register and bank modes end the result with a newline. Printf mode returns the
     * formatted text as it stands, or an error description when a conversion could not be handled.
     * Every string scan stops at a zero byte or after 0x1000 characters, whichever comes first.
     */
    public static String parseMessage(DebuggableSystem system) {
        int pc = system.getPC();
        // endAddress is one past the last inline character: with a length byte of 10, stringLength
        // is 12 and endAddress is pc+12.
        int stringLength = 2 + system.peekByte(pc + 1);
        int endAddress = pc + stringLength;
        // Low byte at pc+4, high byte at pc+5: bytes 0x10 and 0x02 give 0x0210, which selects
        // printf mode.
        int address = (system.peekByte(pc + 5) << 8) | system.peekByte(pc + 4);
        // From here pc points at the payload, which the inline and bank modes read.
        pc += 6;
        if (address == 0) {
            // the message text follows the header inline
            char[] buffer = new char[endAddress - pc + 1];
            // The buffer has one slot beyond the payload for the newline, so this copies pc+6
            // through endAddress-1. A length byte of 10 gives six characters, pc+6 to pc+11, and a
            // length byte of 4 gives only the newline.
            for (int i = 0; i < buffer.length - 1; i++) {
                buffer[i] = (char) system.peekByte(pc + i);
            }
            buffer[buffer.length - 1] = '\n';
            return new String(buffer);
        } else if (address >= 0x200) {
            // printf-style message: register 2 points to the format string, register 1 to the arguments
            address = system.getRegisterValue(2);
            StringBuilder sb = new StringBuilder();
            // Argument cursor: each conversion reads its argument bytes from here, low byte first,
            // and advances past them.
            int parameterAddress = system.getRegisterValue(1);
            // Offset in the format string of the first conversion that could not be handled, or
            // -1. Once it is set, later '%' characters are copied literally and read no arguments,
            // and the result becomes an error message.
            int incorrectFormat = -1;
            // Specifier handling moves i forward inside the body, so those characters are not read
            // again as text, and the cap applies to the format offset.
            for (int i = 0; i < 0x1000; i++) {
                char c = (char) system.peekByte(address + i);
                if (c == 0) {
                    break;
                } else if (incorrectFormat < 0 && c == '%') {
                    // Moves i onto the conversion character. From here on, i always indexes the
                    // last specifier character consumed so far.
                    i++;
                    c = (char) system.peekByte(address + i);
                    switch (c) {
                        case '%':
                            sb.append('%');
                            break;
                        // Plain conversions read a 16-bit argument. %b prints it in binary without
                        // leading zeros, so bytes 0x05 0x00 give 101.
                        case 'b':
                            sb.append(Integer.toBinaryString(
                                    system.peekByte(parameterAddress++)
                                            | (system.peekByte(parameterAddress++) << 8)));
                            break;
                        // %c occupies a 16-bit slot but prints only its low byte; the second
                        // increment skips the high byte.
                        case 'c':
                            sb.append((char) system.peekByte(parameterAddress++));
                            parameterAddress++;
                            break;
                        case 'x':
                            sb.append(Integer.toHexString(system.peekByte(parameterAddress++)
                                    | (system.peekByte(parameterAddress++) << 8)));
                            break;
                        // %p prints the same as %X, as an uppercase 16-bit hex value.
                        case 'X':
                        case 'p':
                            sb.append(Integer.toHexString(system.peekByte(parameterAddress++)
                                    | (system.peekByte(parameterAddress++) << 8)).toUpperCase());
                            break;
                        case 'o':
                            sb.append(String.format("%o", system.peekByte(parameterAddress++)
                                    | (system.peekByte(parameterAddress++) << 8)));
                            break;
                        // The short cast makes %d and %i signed 16-bit, so bytes 0xFF 0xFF print
                        // -1, while %u on the same bytes prints 65535.
                        case 'd':
                        case 'i':
                            sb.append((short) (system.peekByte(parameterAddress++)
                                    | (system.peekByte(parameterAddress++) << 8)));
                            break;
                        case 'u':
                            sb.append(system.peekByte(parameterAddress++)
                                    | (system.peekByte(parameterAddress++) << 8));
                            break;
                        // %s takes a 16-bit pointer and copies the zero-terminated string it
                        // addresses, up to 0x1000 characters.
                        case 's':
                            int stringAddress = system.peekByte(parameterAddress++)
                                    | (system.peekByte(parameterAddress++) << 8);
                            for (int j = 0; j < 0x1000; j++) {
                                char sc = (char) system.peekByte(stringAddress++);
                                if (sc == 0) {
                                    break;
                                }
                                sb.append(sc);
                            }
                            break;
                        // %f reads a 4-byte little-endian float, not a double, and appends Java's
                        // float text, for example 1.5 rather than 1.500000.
                        case 'f':
                            byte[] byteRepresentation = new byte[4];
                            byteRepresentation[0] = (byte) system.peekByte(parameterAddress++);
                            byteRepresentation[1] = (byte) system.peekByte(parameterAddress++);
                            byteRepresentation[2] = (byte) system.peekByte(parameterAddress++);
                            byteRepresentation[3] = (byte) system.peekByte(parameterAddress++);
                            float floatRepresentation = ByteBuffer.wrap(byteRepresentation).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            sb.append(floatRepresentation);
                            break;
                        // %e and %g also read a 4-byte float but pass the letter to String.format,
                        // so Java's default precision of six digits applies.
                        case 'e':
                        case 'g':
                            byteRepresentation = new byte[4];
                            byteRepresentation[0] = (byte) system.peekByte(parameterAddress++);
                            byteRepresentation[1] = (byte) system.peekByte(parameterAddress++);
                            byteRepresentation[2] = (byte) system.peekByte(parameterAddress++);
                            byteRepresentation[3] = (byte) system.peekByte(parameterAddress++);
                            floatRepresentation = ByteBuffer.wrap(byteRepresentation).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            sb.append(String.format("%" + c, floatRepresentation));
                            break;
                        // %n reads no argument and appends nothing; the h, l and ll forms behave
                        // the same way.
                        case 'n':
                            break;
                        // h prefix: the argument is a single byte. %hd and %hi sign-extend it
                        // through a byte cast, so 0xFE prints -2, while %hu prints 254.
                        case 'h':
                            i++;
                            c = (char) system.peekByte(address + i);
                            switch (c) {
                                case 'b':
                                    sb.append(Integer.toBinaryString(system.peekByte(parameterAddress++)));
                                    break;
                                case 'x':
                                    sb.append(Integer.toHexString(system.peekByte(parameterAddress++)));
                                    break;
                                case 'X':
                                    sb.append(Integer.toHexString(system.peekByte(parameterAddress++)).toUpperCase());
                                    break;
                                case 'o':
                                    sb.append(String.format("%o", system.peekByte(parameterAddress++)));
                                    break;
                                case 'd':
                                case 'i':
                                    sb.append((byte) system.peekByte(parameterAddress++));
                                    break;
                                case 'u':
                                    sb.append(system.peekByte(parameterAddress++));
                                    break;
                                case 'n':
                                    break;
                                // Any other letter after h is recorded as unsupported. i stays on
                                // that letter, so the error message names it.
                                default:
                                    incorrectFormat = i;
                                    sb.append('h').append((char) system.peekByte(address + i));
                                    break;
                            }
                            break;
                        // l prefix: a 4-byte little-endian argument, except %lf, which reads 8
                        // bytes.
                        case 'l':
                            i++;
                            c = (char) system.peekByte(address + i);
                            switch (c) {
                                case 'b':
                                    sb.append(Long.toBinaryString(system.peekByte(parameterAddress++)
                                            | (((long) system.peekByte(parameterAddress++)) << 8)
                                            | (((long) system.peekByte(parameterAddress++)) << 16)
                                            | (((long) system.peekByte(parameterAddress++)) << 24)));
                                    break;
                                // Integer.toHexString already renders the int as unsigned, so %lx
                                // needs no widening to long.
                                case 'x':
                                    sb.append(Integer.toHexString(system.peekByte(parameterAddress++)
                                            | (system.peekByte(parameterAddress++) << 8)
                                            | (system.peekByte(parameterAddress++) << 16)
                                            | (system.peekByte(parameterAddress++) << 24)));
                                    break;
                                case 'X':
                                    sb.append(Integer.toHexString(system.peekByte(parameterAddress++)
                                            | (system.peekByte(parameterAddress++) << 8)
                                            | (system.peekByte(parameterAddress++) << 16)
                                            | (system.peekByte(parameterAddress++) << 24)).toUpperCase());
                                    break;
                                case 'o':
                                    sb.append(String.format("%o", system.peekByte(parameterAddress++)
                                            | (system.peekByte(parameterAddress++) << 8)
                                            | (system.peekByte(parameterAddress++) << 16)
                                            | (system.peekByte(parameterAddress++) << 24)));
                                    break;
                                // %ld and %li assemble the value in an int, so bit 31 carries the
                                // sign and FF FF FF FF prints -1. %lu assembles the value in a
                                // long and prints 4294967295 for the same bytes.
                                case 'd':
                                case 'i':
                                    sb.append(system.peekByte(parameterAddress++)
                                            | (system.peekByte(parameterAddress++) << 8)
                                            | (system.peekByte(parameterAddress++) << 16)
                                            | (system.peekByte(parameterAddress++) << 24));
                                    break;
                                case 'u':
                                    sb.append((long) system.peekByte(parameterAddress++)
                                            | ((long) system.peekByte(parameterAddress++) << 8)
                                            | ((long) system.peekByte(parameterAddress++) << 16)
                                            | ((long) system.peekByte(parameterAddress++) << 24));
                                    break;
                                case 'n':
                                    break;
                                // %lf reads eight bytes as a little-endian double and appends
                                // Double.toString text.
                                case 'f':
                                    byteRepresentation = new byte[8];
                                    byteRepresentation[0] = (byte) system.peekByte(parameterAddress++);
                                    byteRepresentation[1] = (byte) system.peekByte(parameterAddress++);
                                    byteRepresentation[2] = (byte) system.peekByte(parameterAddress++);
                                    byteRepresentation[3] = (byte) system.peekByte(parameterAddress++);
                                    byteRepresentation[4] = (byte) system.peekByte(parameterAddress++);
                                    byteRepresentation[5] = (byte) system.peekByte(parameterAddress++);
                                    byteRepresentation[6] = (byte) system.peekByte(parameterAddress++);
                                    byteRepresentation[7] = (byte) system.peekByte(parameterAddress++);
                                    double doubleRepresentation = ByteBuffer.wrap(byteRepresentation).order(ByteOrder.LITTLE_ENDIAN).getDouble();
                                    sb.append(doubleRepresentation);
                                    break;
                                // ll prefix: an 8-byte little-endian argument assembled in a long.
                                // %lld and %lli print it with its own sign bit.
                                case 'l':
                                    i++;
                                    c = (char) system.peekByte(address + i);
                                    switch (c) {
                                        case 'b':
                                            sb.append(Long.toBinaryString(system.peekByte(parameterAddress++)
                                                    | ((long) system.peekByte(parameterAddress++) << 8)
                                                    | ((long) system.peekByte(parameterAddress++) << 16)
                                                    | ((long) system.peekByte(parameterAddress++) << 24)
                                                    | ((long) system.peekByte(parameterAddress++) << 32)
                                                    | ((long) system.peekByte(parameterAddress++) << 40)
                                                    | ((long) system.peekByte(parameterAddress++) << 48)
                                                    | ((long) system.peekByte(parameterAddress++) << 56)));
                                            break;
                                        case 'x':
                                            sb.append(Long.toHexString(system.peekByte(parameterAddress++)
                                                    | ((long) system.peekByte(parameterAddress++) << 8)
                                                    | ((long) system.peekByte(parameterAddress++) << 16)
                                                    | ((long) system.peekByte(parameterAddress++) << 24)
                                                    | ((long) system.peekByte(parameterAddress++) << 32)
                                                    | ((long) system.peekByte(parameterAddress++) << 40)
                                                    | ((long) system.peekByte(parameterAddress++) << 48)
                                                    | ((long) system.peekByte(parameterAddress++) << 56)));
                                            break;
                                        case 'X':
                                            sb.append(Long.toHexString(system.peekByte(parameterAddress++)
                                                    | ((long) system.peekByte(parameterAddress++) << 8)
                                                    | ((long) system.peekByte(parameterAddress++) << 16)
                                                    | ((long) system.peekByte(parameterAddress++) << 24)
                                                    | ((long) system.peekByte(parameterAddress++) << 32)
                                                    | ((long) system.peekByte(parameterAddress++) << 40)
                                                    | ((long) system.peekByte(parameterAddress++) << 48)
                                                    | ((long) system.peekByte(parameterAddress++) << 56)).toUpperCase());
                                            break;
                                        case 'o':
                                            sb.append(String.format("%o", system.peekByte(parameterAddress++)
                                                    | ((long) system.peekByte(parameterAddress++) << 8)
                                                    | ((long) system.peekByte(parameterAddress++) << 16)
                                                    | ((long) system.peekByte(parameterAddress++) << 24)
                                                    | ((long) system.peekByte(parameterAddress++) << 32)
                                                    | ((long) system.peekByte(parameterAddress++) << 40)
                                                    | ((long) system.peekByte(parameterAddress++) << 48)
                                                    | ((long) system.peekByte(parameterAddress++) << 56)));
                                            break;
                                        case 'd':
                                        case 'i':
                                            sb.append(system.peekByte(parameterAddress++)
                                                    | ((long) system.peekByte(parameterAddress++) << 8)
                                                    | ((long) system.peekByte(parameterAddress++) << 16)
                                                    | ((long) system.peekByte(parameterAddress++) << 24)
                                                    | ((long) system.peekByte(parameterAddress++) << 32)
                                                    | ((long) system.peekByte(parameterAddress++) << 40)
                                                    | ((long) system.peekByte(parameterAddress++) << 48)
                                                    | ((long) system.peekByte(parameterAddress++) << 56));
                                            break;
                                        // The & Long.MAX_VALUE clears bit 63, so %llu always
                                        // prints a value from 0 to 2^63-1.
                                        case 'u':
                                            sb.append((system.peekByte(parameterAddress++)
                                                    | ((long) system.peekByte(parameterAddress++) << 8)
                                                    | ((long) system.peekByte(parameterAddress++) << 16)
                                                    | ((long) system.peekByte(parameterAddress++) << 24)
                                                    | ((long) system.peekByte(parameterAddress++) << 32)
                                                    | ((long) system.peekByte(parameterAddress++) << 40)
                                                    | ((long) system.peekByte(parameterAddress++) << 48)
                                                    | ((long) system.peekByte(parameterAddress++) << 56)) & Long.MAX_VALUE);
                                            break;
                                        case 'n':
                                            break;
                                        // The unsupported letter is appended after "ll", so the
                                        // partial output shows the specifier as it was written.
                                        default:
                                            incorrectFormat = i;
                                            sb.append("ll").append((char) system.peekByte(address + i));
                                            break;

                                    }
                                    break;
                                // The unsupported letter is appended after 'l', and its offset is
                                // recorded for the error message.
                                default:
                                    incorrectFormat = i;
                                    sb.append('l').append((char) system.peekByte(address + i));
                                    break;
                            }
                            break;
                        // Any other character after '%'. Flag and width characters (digits, '+',
                        // '-', '#', space) send the specifier to Java's Formatter. Any other
                        // character, or a format that Java rejects, falls through to the
                        // unsupported handling after the try.
                        default:
                            try {
                                int startPos;
                                if ((c >= '0' && c <= '9') || "+-# ".indexOf(c) >= 0) {
                                    // The '%' sits at i-1, so this loop stops at once with
                                    // startPos on the '%'.
                                    for (startPos = i - 1; (char) system.peekByte(address + startPos) != '%'; startPos--) { }
                                    // Skips every flag and width character, leaving c on the first
                                    // other character and endPos on its offset. startPos..endPos-1
                                    // is then the '%' plus its flags; in %-08lx, for example,
                                    // endPos is the 'l'.
                                    for (c = (char) system.peekByte(address + i);
                                         (c >= '0' && c <= '9') || "+-# ".indexOf(c) >= 0;
                                         c = (char) system.peekByte(address + i)) {
                                        i++;
                                    }
                                    int endPos = i;
                                    // A string conversion with flags formats the pointed-to string
                                    // with the same flags and width, so %-10s left-justifies it in
                                    // ten columns. The break leaves the switch and skips the
                                    // unsupported handling.
                                    if (c == 's') {
                                        StringBuilder sb1 = new StringBuilder();
                                        int address1 = system.peekByte(parameterAddress++)
                                                | (system.peekByte(parameterAddress++) << 8);
                                        for (int j = 0; j < 0x1000; j++) {
                                            char sc = (char) system.peekByte(address1++);
                                            if (sc == 0) {
                                                break;
                                            }
                                            sb1.append(sc);
                                        }
                                        String formatted = sb1.toString();
                                        sb1.setLength(0);
                                        for (int j = startPos; j < i; j++) {
                                            sb1.append((char) system.peekByte(address + j));
                                        }
                                        sb1.append(c);
                                        sb.append(String.format(sb1.toString(), formatted));
                                        break;
                                    }
                                    // The length prefix after the flags sets the argument size:
                                    // none means 2 bytes, h means 1, l means 4 and ll means 8.
                                    int length = 2;
                                    if (c == 'h') {
                                        i++;
                                        c = (char) system.peekByte(address + i);
                                        length = 1;
                                    } else if (c == 'l') {
                                        i++;
                                        c = (char) system.peekByte(address + i);
                                        length = 4;
                                        if (c == 'l') {
                                            i++;
                                            c = (char) system.peekByte(address + i);
                                            length = 8;
                                        }
                                    }
                                    // Java has no %i, so it becomes %d. Only d and i are signed,
                                    // and %u is also printed through %d once its value has been
                                    // masked below.
                                    if (c == 'i') {
                                        c = 'd';
                                    }
                                    boolean signed = c == 'd';
                                    if (c == 'u') {
                                        c = 'd';
                                    }
                                    long value = 0;
                                    // Bytes are added low byte first. Under %hd, one byte 0xFE
                                    // gives 254, which the byte cast turns into -2; under %hu the
                                    // mask keeps 254.
                                    for (int j = 0; j < length; j++) {
                                        value += (long) system.peekByte(parameterAddress++) << (8 * j);
                                    }
                                    if (signed) {
                                        switch (length) {
                                            case 1:
                                                value = (byte) value;
                                                break;
                                            case 2:
                                                value = (short) value;
                                                break;
                                            case 4:
                                                value = (int) value;
                                                break;
                                        }
                                    } else if (length < 8) {
                                        // Unsigned values shorter than 8 bytes keep only their low
                                        // length*8 bits, for example a mask of 0xFFFF for 2 bytes.
                                        value = value & ((1L << (length * 8)) - 1L);
                                    }
                                    // Java's %b is the boolean conversion, so binary goes through
                                    // %s with Long.toBinaryString. Because signed is false for b,
                                    // a 2-byte 0xFFFF prints sixteen ones.
                                    if (c == 'b') {
                                        // binary output is formatted as a string; only '-', ' ' and '0' flags are honoured
                                        if ((char) system.peekByte(address + startPos + 1) != ' ' &&
                                                (char) system.peekByte(address + startPos + 1) != '0') {
                                            // When the first flag is neither space nor '0', the
                                            // whole flag text is kept. Java rejects '+' or '#' on
                                            // %s with an IllegalFormatException, which the catch
                                            // turns into an unsupported specifier.
                                            StringBuilder sb1 = new StringBuilder();
                                            for (int j = startPos; j < endPos; j++) {
                                                sb1.append((char) system.peekByte(address + j));
                                            }
                                            sb1.append('s');
                                            sb.append(String.format(sb1.toString(), Long.toBinaryString(value)));
                                        } else if ((char) system.peekByte(address + startPos + 1) == ' ' ||
                                                (char) system.peekByte(address + startPos + 1) == '0') {
                                            // With ' ' or '0' as the first flag, the value is
                                            // padded with spaces using the flags that follow, and
                                            // the spaces are then replaced with that flag
                                            // character. For %08b of 5, the format becomes %8s,
                                            // which gives '     101' and then '00000101'.
                                            char placeholder = (char) system.peekByte(address + startPos + 1);
                                            StringBuilder sb1 = new StringBuilder("%");
                                            for (int j = startPos + 2; j < endPos; j++) {
                                                sb1.append((char) system.peekByte(address + j));
                                            }
                                            sb1.append('s');
                                            sb.append(String.format(sb1.toString(), Long.toBinaryString(value))
                                                    .replace(' ', placeholder));
                                        }
                                    } else {
                                        // The remaining conversions, such as d, x, X and o, are
                                        // formatted by Java with the flags, the width and a long
                                        // argument; a 2-byte 0xFFFF under %x prints ffff. A
                                        // conversion that Java rejects for a long, such as f,
                                        // throws here after its argument bytes have already been
                                        // read.
                                        StringBuilder sb1 = new StringBuilder();
                                        for (int j = startPos; j < endPos; j++) {
                                            sb1.append((char) system.peekByte(address + j));
                                        }
                                        sb1.append(c);
                                        sb.append(String.format(sb1.toString(), value));
                                    }
                                    break;
                                }
                            } catch (IllegalFormatException ignored) {
                            }
                            // Reached for an unknown character after '%' or for a caught format
                            // error. i points at the offending character, which is recorded and
                            // appended after a '%'.
                            incorrectFormat = i;
                            sb.append('%').append((char) system.peekByte(address + i));
                    }
                } else {
                    sb.append(c);
                }
            }
            // The position is the offset from the format string's start in register 2. For the
            // format "A%q", the message names 'q' at position 2. Newlines, carriage returns and
            // tabs are escaped so the message stays on one line.
            if (incorrectFormat >= 0) {
                return "Unsupported format specifier '" + (char) system.peekByte(address + incorrectFormat) + "' encountered at position " + incorrectFormat + " in \"" +
                        sb.toString()
                                .replace("\n", "\\n")
                                .replace("\r", "\\r")
                                .replace("\t", "\\t") + "\"";
            }
            // Printf mode adds no trailing newline; any line break must come from the format
            // string itself.
            return sb.toString();
        } else if (address >= 0x100) {
            // the low bits select the register holding the string address
            address = system.getRegisterValue(address & 0x7);
            StringBuilder sb = new StringBuilder();
            // Selector 0x105 reads the string address from register 5. 0x10D also reads register
            // 5, because only the low three bits are used.
            for (int i = 0; i < 0x1000; i++) {
                char c = (char) system.peekByte(address + i);
                if (c == 0) {
                    break;
                }
                sb.append(c);
            }
            return sb.append('\n').toString();
        } else {
            // Bank mode, for selectors 1 to 0xFF: the payload holds the string address at pc+6 and
            // pc+7 and a bank number at pc+8 and pc+9, both low byte first.
            address = (system.peekByte(pc + 1) << 8) | system.peekByte(pc);
            int bank = (system.peekByte(pc + 3) << 8) | system.peekByte(pc + 2);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 0x1000; i++) {
                // Characters are read with getByte and the bank number, not with peekByte.
                char c = (char) system.getByte(address + i, bank);
                if (c == 0) {
                    break;
                }
                sb.append(c);
            }
            return sb.append('\n').toString();
        }
    }
}
