/*
 * Maps between ROM addresses and C source lines using linker C-line records from SDCC debug data.
 * For each record, the constructor takes the address of the first symbol whose key matches the
 * record. If no symbol matches, it splits the record's end address into a 16-bit offset and a
 * bank. It then stores the record under the cartridge-mapped address. Address lookups read that
 * map directly, the reverse lookup scans every entry, and line numbers are exposed zero-based.
 */
package disassembler;

import components.cartridge.Cartridge;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.Record;

import util.map.HashMap;
import util.map.Map;

public class CDBSourceMap extends AbstractCSourceMap {

    private final Map<LinkerCRecord> linkerCrecords;

    public CDBSourceMap(File rootFolder, List<Record> records, java.util.Map<String, List<Symbols.Symbol>> symbols, Cartridge cartridge) {
        super(rootFolder);
        this.linkerCrecords = new HashMap<>();

        for (Record record : records) {
            if(record instanceof LinkerCRecord) {
                LinkerCRecord linkerCRecord = (LinkerCRecord) record;
                if(linkerCRecord.getFilename().equalsIgnoreCase("doomlings.c") && linkerCRecord.getLineNumber() == 1446) {
                    System.out.println();
                }

                int address;
                int bank;

                List<Symbols.Symbol> symbolList = symbols.get("C$"+linkerCRecord.getFilename()+"$"+linkerCRecord.getLineNumber()+"$"+linkerCRecord.getLevel()+"$"+linkerCRecord.getBlock());
                if(symbolList == null || symbolList.isEmpty()) {

                    // The bank sits above the low 16 bits: an end address of 0x24150 gives address
                    // 0x4150 and bank 2.
                    address = linkerCRecord.getEndAddress() & 0xFFFF;
                    bank = linkerCRecord.getEndAddress() / 0x10000;
                }else {
                    address = symbolList.get(0).getAddress();
                    bank = symbolList.get(0).getBank();
                }

                // Stored under the cartridge's mapped address, which is the same key space the
                // lookup methods below are queried with.
                this.linkerCrecords.put(cartridge.mapAddress(address, bank), linkerCRecord);
            }
        }
    }

    /**
     * Collects the file names of records that findFile cannot resolve, and the set removes
     * duplicates.
     */
    public Set<String> determineFilesNotFound() {

        Set<String> s = new HashSet<>();

        for (LinkerCRecord record : this.linkerCrecords.values()) {

            if(this.findFile(record.getFilename()) == null) {
                s.add(record.getFilename());
            }

        }

        return s;
    }

    @Override
    public int getLineNumberROM(int lookupAddress) {

        LinkerCRecord record = this.linkerCrecords.get(lookupAddress);

        // Record line numbers are one-based, so subtracting 1 gives the zero-based line that
        // getAddressROM also compares against, and -1 means no record.
        return record != null ? record.getLineNumber()-1 : -1;
    }

    @Override
    public File getFileROM(int lookupAddress) {

        LinkerCRecord record = this.linkerCrecords.get(lookupAddress);
        if(record == null) {
            return null;
        }

        return this.findFile(record.getFilename());
    }

    @Override
    public int getAddressROM(File file, int lineNumber) {

        int bestAddress = -1;

        // The resolved file serves only as an existence check, since the loop below matches on
        // names rather than on this file.
        File cFile = this.findFile(file.getName());

        if(cFile == null) {
            return bestAddress;
        }

        for (Map.Entry<LinkerCRecord> entry : this.linkerCrecords.entrySet()) {

            // Spaces and hyphens become underscores before comparing, so "my-game main.c" matches
            // a record named "my_game_main.c".
            if((entry.getValue().getLineNumber()-1) == lineNumber &&
                    file.getName().replace(' ', '_').replace('-', '_').equalsIgnoreCase(entry.getValue().getFilename())) {
                // An exact-case match returns at once. A case-insensitive match is only kept as a
                // fallback, so the last such entry visited wins when no exact one exists.
                if(file.getName().replace(' ', '_').replace('-', '_').equals(entry.getValue().getFilename())) {
                    return entry.getKey();
                }
                bestAddress = entry.getKey();
            }

        }

        return bestAddress;
    }



    @Override
    public boolean isValid() {
        // Valid once at least one linker C record has been stored.
        return !this.linkerCrecords.isEmpty();
    }

}
