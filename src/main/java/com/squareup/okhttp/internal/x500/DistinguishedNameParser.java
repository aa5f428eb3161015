/*
 * Walks an RFC 2253 distinguished name, taken as a string from an X500Principal, one attribute at
 * a time with a cursor over a char array. nextAE reads an attribute type and leaves pos on the
 * first character after the '=' and its spaces. The caller then reads the value with nextHexValue
 * or nextValue, and each stops at or just before the next separator. The fields beg, end, last and
 * pos are shared across calls, so type and value reads must alternate. nextValue and nextHexValue
 * rewrite chars in place while decoding, so a value's text can be read only once.
 */
package com.squareup.okhttp.internal.x500;

import javax.security.auth.x500.X500Principal;

final class DistinguishedNameParser {
    /**
     * Start of the current token in chars; nextAE moves it past an "OID." prefix.
     */
    int beg;
    char[] chars;
    final String dn;
    /**
     * Exclusive end of the current token. In nextValue it is also the write position for decoded
     * characters, which never runs ahead of pos.
     */
    int end;
    /**
     * Used only by nextValue: the value's end before the latest run of spaces, so trailing spaces
     * can be cut.
     */
    int last;
    final int length;
    /**
     * Read cursor into chars; each method leaves it where the next read must start.
     */
    int pos;

    public DistinguishedNameParser(X500Principal principal) {
        this.dn = principal.getName("RFC2253");
        this.length = this.dn.length();
    }

    /**
     * Returns the next attribute type, or null at the end of the DN.
     */
    final String nextAE() {
        int i;
        while (this.pos < this.length && this.chars[this.pos] == ' ') {
            this.pos++;
        }
        // Only spaces remained, which marks the end of the DN.
        if (this.pos == this.length) {
            return null;
        }
        this.beg = this.pos;
        this.pos++;
        while (this.pos < this.length) {
            if (this.chars[this.pos] == '=') {
                break;
            } else if (this.chars[this.pos] == ' ') {
                break;
            } else {
                this.pos++;
            }
        }
        if (this.pos < this.length) {
            this.end = this.pos;
            // Spaces between the type and '=' are allowed, but an '=' must follow them; 61 is the
            // character code of '='.
            if (this.chars[this.pos] == ' ') {
                while (this.pos < this.length) {
                    if (this.chars[this.pos] != '=' && this.chars[this.pos] == ' ') {
                        this.pos++;
                    } else {
                        break;
                    }
                }
                i = this.chars[this.pos];
                if (i != 61 || this.pos == this.length) {
                    throw new IllegalStateException("Unexpected end of DN: " + this.dn);
                }
            }
            // Skips the '=' and any spaces after it. Example: for " cn = Foo" the type returned is
            // "cn" and pos stops on 'F'.
            do {
                this.pos++;
                if (this.pos >= this.length) {
                    break;
                }
            } while (this.chars[this.pos] == ' ');
            // strip a leading "OID." prefix from the attribute type
            if (this.end - this.beg > 4 && this.chars[this.beg + 3] == '.' && ((this.chars[this.beg] == 'O' || this.chars[this.beg] == 'o') && ((this.chars[this.beg + 1] == 'I' || this.chars[this.beg + 1] == 'i') && (this.chars[this.beg + 2] == 'D' || this.chars[this.beg + 2] == 'd')))) {
                this.beg += 4;
            }
            return new String(this.chars, this.beg, this.end - this.beg);
        }
        throw new IllegalStateException("Unexpected end of DN: " + this.dn);
    }

    /**
     * Reads a hex-encoded attribute value and returns it as written, lower-casing the hex digits.
     */
    final String nextHexValue() {
        // A hex value needs '#' plus at least four digits, so fewer than five characters from pos
        // fails at once.
        if (this.pos + 4 >= this.length) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }
        this.beg = this.pos;
        this.pos++;
        while (true) {
            if (this.pos == this.length || this.chars[this.pos] == '+' || this.chars[this.pos] == ',' || this.chars[this.pos] == ';') {
                this.end = this.pos;
                break;
            }
            if (this.chars[this.pos] == ' ') {
                this.end = this.pos;
                this.pos++;
                while (this.pos < this.length && this.chars[this.pos] == ' ') {
                    this.pos++;
                }
                break;
            }
            if (this.chars[this.pos] >= 'A' && this.chars[this.pos] <= 'F') {
                char[] cArr = this.chars;
                int i = this.pos;
                // Adding 32, the code of ' ', turns 'A' to 'F' into 'a' to 'f' in the buffer
                // itself, which is why the returned text is lower-case.
                cArr[i] = (char) (cArr[i] + ' ');
            }
            this.pos++;
        }
        int n = this.end - this.beg;
        // n counts the '#' as well, so an odd n means an even digit count. "#0403AB" has n of 7
        // and yields 3 bytes, while "#0403A" has n of 6 and fails.
        if (n < 5 || (n & 1) == 0) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }
        byte[] bs = new byte[n / 2];
        int p = this.beg + 1;
        // Each digit pair goes through hexByteAt, which throws on a non-hex character. The method
        // returns the raw text from beg, '#' included.
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) hexByteAt(p);
            p += 2;
        }
        return new String(this.chars, this.beg, n);
    }

    /**
     * Reads an unquoted attribute value, resolving escapes in place and dropping trailing spaces.
     */
    final String nextValue() {
        // end trails pos as the write index, so escapes shrink the value in place; for example
        // "a\,b" is stored as "a,b".
        this.beg = this.pos;
        this.end = this.beg;
        while (this.pos < this.length) {
            if (this.chars[this.pos] == ';') {
                break;
            }
            if (this.chars[this.pos] == '\\') {
                char[] cArr = this.chars;
                int i2 = this.end;
                this.end = i2 + 1;
                cArr[i2] = readEscapedChar();
                this.pos++;
            } else if (this.chars[this.pos] == ' ') {
                // last marks where the value ends if these spaces prove to be trailing. Spaces are
                // copied, so interior runs are kept as written.
                this.last = this.end;
                this.pos++;
                char[] cArr2 = this.chars;
                int i3 = this.end;
                this.end = i3 + 1;
                cArr2[i3] = ' ';
                while (this.pos < this.length && this.chars[this.pos] == ' ') {
                    char[] cArr3 = this.chars;
                    int i4 = this.end;
                    this.end = i4 + 1;
                    cArr3[i4] = ' ';
                    this.pos++;
                }
                // Example: "ab  ,x" returns "ab", because the spaces run straight into ','.
                if (this.pos == this.length || this.chars[this.pos] == ',' || this.chars[this.pos] == '+' || this.chars[this.pos] == ';') {
                    return new String(this.chars, this.beg, this.last - this.beg);
                }
            } else if (this.chars[this.pos] == '+' || this.chars[this.pos] == ',') {
                break;
            } else {
                this.chars[this.end] = this.chars[this.pos];
                this.end++;
                this.pos++;
            }
        }
        return new String(this.chars, this.beg, this.end - this.beg);
    }

    /**
     * Called with pos on the backslash. The listed special characters come back as themselves, and
     * anything else is read as a hex byte. pos is left on the last character used, and the
     * caller's pos++ steps past it.
     */
    final char readEscapedChar() {
        this.pos++;
        if (this.pos == this.length) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }
        char charAt = this.chars[this.pos];
        if (!(charAt == ' ' || charAt == '%' || charAt == '\\' || charAt == '_' || charAt == '\"' || charAt == '#')) {
            switch (charAt) {
                case '*':
                case '+':
                case ',':
                    break;
                default:
                    switch (charAt) {
                        case ';':
                        case '<':
                        case '=':
                        case '>':
                            break;
                        default:
                            return readUtf8Char();
                    }
            }
        }
        return this.chars[this.pos];
    }

    /**
     * Decodes a hex-escaped UTF-8 sequence; returns '?' if it is malformed.
     */
    private char readUtf8Char() {
        // A lead byte below 128 stands alone. 192 to 223, 224 to 239 and 240 to 247 take one, two
        // or three continuation bytes, each written as its own backslash and hex pair. Any other
        // lead byte gives '?'.
        int b = hexByteAt(this.pos);
        this.pos++;
        if (b >= 128) {
            int count;
            int utf8Byte;
            if (b < 192 || b > 247) {
                return '?';
            }
            if (b <= 223) {
                count = 1;
                utf8Byte = b & 31;
            } else if (b <= 239) {
                count = 2;
                utf8Byte = b & 15;
            } else {
                count = 3;
                utf8Byte = b & 7;
            }
            int i = 0;
            while (i < count) {
                this.pos++;
                if (this.pos == this.length || this.chars[this.pos] != '\\') {
                    return '?';
                }
                this.pos++;
                int nextByte = hexByteAt(this.pos);
                this.pos++;
                if ((nextByte & 192) != 128) {
                    return '?';
                }
                // Example: "\C3\A9" gives 3 from the lead byte and 41 from the continuation, so (3
                // << 6) + 41 = 233, which is 'é'.
                utf8Byte = (utf8Byte << 6) + (nextByte & 63);
                i++;
            }
            return (char) utf8Byte;
        }
        return (char) b;
    }

    /**
     * Reads the characters at pos and pos + 1 as one hex byte in either case, and pos + 1 must lie
     * inside length. Example: "3f" gives (3 << 4) + 15 = 63.
     */
    private int hexByteAt(int pos) {
        int i;
        int i2 = pos + 1;
        if (i2 < this.length) {
            int result;
            char c = this.chars[pos];
            if (c < '0' || c > '9') {
                if (c < 'a' || c > 'f') {
                    if (c < 'A' || c > 'F') {
                        throw new IllegalStateException("Malformed DN: " + this.dn);
                    }
                    i = 10;
                    result = (c - 65) + i;
                } else {
                    i = 10;
                    result = (c - 97) + i;
                }
            } else {
                i = 10;
                result = c - 48;
            }
            char c2 = this.chars[i2];
            if (c2 >= '0' && c2 <= '9') {
                return (result << 4) + (c2 - 48);
            } else if (c2 >= 'a' && c2 <= 'f') {
                return (result << 4) + ((c2 - 97) + i);
            } else if (c2 < 'A' || c2 > 'F') {
                throw new IllegalStateException("Malformed DN: " + this.dn);
            } else {
                return (result << 4) + ((c2 - 65) + i);
            }
        }
        throw new IllegalStateException("Malformed DN: " + this.dn);
    }
}
