// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A .dbf table file. Layout (dBase III): 32-byte header (version 0x03, date of last update,
 * record count, header length, record length), one 32-byte descriptor per field, 0x0D, then the
 * records (a flag byte, ' ' or '*' for deleted, followed by each field's bytes), then 0x1A.
 * Numbers are little-endian. Opening an existing file reads its fields from its header.
 */
public class Table {
    private final File file;
    private final String charsetName;
    private List<Field> fields;
    private RandomAccessFile raf;
    private int recordCount;
    private int headerLength;
    private int recordLength;

    /** An existing table, text read as ISO-8859-1. */
    public Table(File file) {
        this.file = file;
        this.charsetName = "ISO-8859-1";
    }

    /** A table with these fields, created by open(IfNonExistent.CREATE) if the file is missing. */
    public Table(File file, Version version, List<Field> fields, String charsetName)
            throws InvalidFieldTypeException, InvalidFieldLengthException {
        this.file = file;
        this.charsetName = charsetName;
        for (Field f : fields) {
            checkField(f);
        }
        this.fields = new ArrayList<Field>(fields);
    }

    private static void checkField(Field f) throws InvalidFieldTypeException, InvalidFieldLengthException {
        int len = f.getLength();
        int dec = f.getDecimalCount();
        boolean ok;
        switch (f.getType()) {
            case CHARACTER: ok = len >= 1 && len <= 254 && dec == 0; break;
            case NUMBER: ok = len >= 1 && len <= 20 && dec >= 0 && dec <= 15 && (dec == 0 || dec <= len - 2); break;
            case LOGICAL: ok = len == 1 && dec == 0; break;
            case DATE: ok = len == 8 && dec == 0; break;
            case MEMO: ok = len == 10 && dec == 0; break;
            default: throw new InvalidFieldTypeException("Type " + f.getType() + " is not allowed in dBase III: " + f);
        }
        if (!ok) {
            throw new InvalidFieldLengthException("Invalid length or decimal count: " + f);
        }
    }

    public void open(IfNonExistent ifNonExistent) throws IOException, DbfLibException {
        if (!file.exists()) {
            if (ifNonExistent != IfNonExistent.CREATE) {
                throw new FileNotFoundException(file.getPath());
            }
            if (fields == null) {
                throw new DbfLibException("No fields given for new table " + file);
            }
            raf = new RandomAccessFile(file, "rw");
            writeHeader();
            return;
        }
        raf = new RandomAccessFile(file, file.canWrite() ? "rw" : "r");
        try {
            readHeader();
        } catch (DbfLibException e) {
            close();
            throw e;
        }
    }

    private void writeHeader() throws IOException {
        headerLength = 32 + 32 * fields.size() + 1;
        recordLength = 1;
        ByteBuffer b = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x03).put(today()).putInt(0);
        b.putShort((short) headerLength);
        for (Field f : fields) {
            recordLength += f.getLength();
        }
        b.putShort((short) recordLength);
        b.position(32);
        for (Field f : fields) {
            byte[] name = f.getName().getBytes("US-ASCII");
            b.put(name).put(new byte[11 - name.length]);
            b.put((byte) f.getType().code).put(new byte[4]);
            b.put((byte) f.getLength()).put((byte) f.getDecimalCount()).put(new byte[14]);
        }
        b.put((byte) 0x0D);
        raf.setLength(0);
        raf.write(b.array());
        raf.write(0x1A);
        recordCount = 0;
    }

    private static byte[] today() {
        Calendar c = Calendar.getInstance();
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 1900), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH)};
    }

    private void readHeader() throws IOException, DbfLibException {
        byte[] head = new byte[32];
        if (raf.read(head) < 32) {
            throw new DbfLibException("Not a dBase file (too short): " + file);
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        recordCount = b.getInt(4);
        headerLength = b.getShort(8) & 0xFFFF;
        recordLength = b.getShort(10) & 0xFFFF;
        if (headerLength < 33 || recordLength < 1 || recordCount < 0) {
            throw new DbfLibException("Corrupted dBase header: " + file);
        }
        byte[] desc = new byte[headerLength - 32];
        raf.readFully(desc);
        List<Field> read = new ArrayList<Field>();
        int width = 1;
        for (int p = 0; p + 32 <= desc.length && desc[p] != 0x0D; p += 32) {
            int n = 0;
            while (n < 11 && desc[p + n] != 0) {
                n++;
            }
            String name = new String(desc, p, n, "ISO-8859-1").trim();
            Type type = Type.fromCode((char) desc[p + 11]);
            if (type == null) {
                throw new DbfLibException("Unsupported field type '" + (char) desc[p + 11] + "' in " + file);
            }
            Field f = new Field(name, type, desc[p + 16] & 0xFF, desc[p + 17] & 0xFF);
            width += f.getLength();
            read.add(f);
        }
        if (width > recordLength) {
            throw new DbfLibException("Fields are wider than the records in " + file);
        }
        fields = read;
        // A truncated file holds fewer records than its header says.
        long fit = (raf.length() - headerLength) / recordLength;
        if (fit < recordCount) {
            recordCount = (int) fit;
        }
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public void addRecord(Record record) throws IOException, DbfLibException {
        if (raf == null) {
            throw new DbfLibException("Table is not open: " + file);
        }
        ByteBuffer b = ByteBuffer.allocate(recordLength);
        b.put((byte) ' ');
        record.charsetName = charsetName;
        for (Field f : fields) {
            b.put(record.getRawValue(f));
        }
        raf.seek(headerLength + (long) recordCount * recordLength);
        raf.write(b.array());
        raf.write(0x1A);
        recordCount++;
        raf.seek(1);
        raf.write(today());
        raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(recordCount).array());
    }

    /** The records in file order; deleted ones too if includeDeleted. The table must stay open. */
    public Iterator<Record> recordIterator(final boolean includeDeleted) {
        return new Iterator<Record>() {
            private int index = 0;
            private Record nextRecord;

            @Override
            public boolean hasNext() {
                try {
                    while (nextRecord == null && index < recordCount) {
                        nextRecord = readRecord(index++, includeDeleted);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
                return nextRecord != null;
            }

            @Override
            public Record next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Record r = nextRecord;
                nextRecord = null;
                return r;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private Record readRecord(int index, boolean includeDeleted) throws IOException {
        byte[] raw = new byte[recordLength];
        raf.seek(headerLength + (long) index * recordLength);
        raf.readFully(raw);
        if (raw[0] == '*' && !includeDeleted) {
            return null;
        }
        Map<String, Value> values = new HashMap<String, Value>();
        int p = 1;
        for (Field f : fields) {
            String text = decode(raw, p, f.getLength()).trim();
            p += f.getLength();
            if (f.getType() == Type.NUMBER || f.getType() == Type.FLOAT) {
                Number n = parseNumber(text);
                if (n != null) {
                    values.put(f.getName(), new NumberValue(n));
                }
            } else if (!text.isEmpty() || f.getType() == Type.CHARACTER) {
                values.put(f.getName(), new StringValue(text));
            }
        }
        Record record = new Record(values);
        record.charsetName = charsetName;
        return record;
    }

    private String decode(byte[] raw, int offset, int length) {
        try {
            return new String(raw, offset, length, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Long for whole numbers, Double otherwise; null for blanks or overflow marks ("****"). */
    private static Number parseNumber(String text) {
        try {
            if (text.matches("[-+]?\\d{1,18}")) {
                return Long.valueOf(text);
            }
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }
}
