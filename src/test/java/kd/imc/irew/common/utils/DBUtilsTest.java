/*
 * Checks that DBUtils.query turns a CLOB column into its whole text even when the CLOB's reader
 * returns fewer characters than asked for. The test serializes a PartialClob, passes the bytes as
 * the only parameter, casts them to a Java object in SQL, and expects column C of the first row to
 * equal the full string.
 */
package kd.imc.irew.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;

import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/** Raw SQL rows, with an Oracle CLOB read to its end. */
class DBUtilsTest {
    /** A CLOB whose character stream hands out at most 500 characters a read, as a driver may. */
    static class PartialClob extends CLOB {
        private static final long serialVersionUID = 1L;
        private final String text;

        PartialClob(String text) {
            this.text = text;
        }

        @Override
        public Reader getCharacterStream() {
            return new StringReader(text) {
                @Override
                public int read(char[] buf, int off, int len) throws IOException {
                    // Each read yields at most 500 characters, so the 3000-character text needs at
                    // least six reads and a single read would stop short.
                    return super.read(buf, off, Math.min(len, 500));
                }
            };
        }
    }

    @Test
    void clobColumnsAreReadToTheEnd() throws Exception {
        String text = "发票".repeat(1500);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new PartialClob(text));
        }
        Object value = DBUtils.query("select cast(? as java_object) as c", new Object[] {bytes.toByteArray()}).get(0).get("C");
        assertEquals(text, value);
    }
}
