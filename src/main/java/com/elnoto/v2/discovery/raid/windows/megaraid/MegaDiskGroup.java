/*
 * Parses one disk group section of adapter text output into a DiskGroup tagged "MEGA_RAID",
 * starting from a header line found by searching for "DISK GROUP". Each following line with a
 * colon is split at its first colon into a trimmed key and value. Each "SPAN" key hands parsing to
 * a new MegaSpan, whose DiskGroup is nested into this one and whose block becomes a child.
 * Scanning stops before the next disk group, spanned disk group or adapter line, or at the end of
 * input.
 */
package com.elnoto.v2.discovery.raid.windows.megaraid;

import com.google.common.collect.ImmutableSet;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;

public class MegaDiskGroup extends InfoBlock {
    public DiskGroup getDiskGroup() {
        return dg;
    }
    
    private DiskGroup dg = new DiskGroup("MEGA_RAID");

    /**
     * Constructor
     * @param adapterNum
     */
    public MegaDiskGroup(Integer adapterNum) {
        // A later "DISK GROUP", "SPANNED DISK GROUP" or "Adapter" key ends this block; "SPAN" is
        // not listed, so spans stay inside it.
        super(ImmutableSet.of("DISK GROUP", "SPANNED DISK GROUP", "Adapter"));
        // adapterNum must not be null, since toString is called on it; dg already exists here
        // because field initializers run before the constructor body.
        this.dg.setAdapterId(adapterNum.toString());
        this.adapterNum = adapterNum;
    }
    @Override
    public int parse(String[] lines, int index) {
        // A negative result means no header was found, and the caller's index comes back
        // unchanged, which callers read as nothing parsed.
        int startIndex = GeneralUtils.isInNextLine(lines, index, "DISK GROUP");
        if(startIndex < 0) {
            return index;
        }
        index = startIndex + 1;
        this.dg.setName(lines[startIndex].trim());
        // For example, adapter 0 with header "DISK GROUP: 0" gives "Adapter:0 DISK GROUP: 0".
        this.dg.setIdentifier("Adapter:" + adapterNum + " " + lines[startIndex].trim());
        
        for(; index < lines.length; ++index) {
            String line = lines[index];
            int colonIndex = line.indexOf(":");
            if(colonIndex > -1) {
                String key = line.substring(0, colonIndex).trim();
                String value = "";
                if(colonIndex + 1 < line.length()) {
                    value = line.substring(colonIndex + 1).trim();
                }
                switch(key) {
                    case "SPAN": {
                        //create a new InfoBlock object for span
                        MegaSpan span = new MegaSpan(this.adapterNum);
                        int afterIndex = span.parse(lines, index);
                        // The span returns the last line it used, so jumping there lets the loop's
                        // ++index resume on the line that ended the span; a result not past index
                        // means no span was found and nothing is added.
                        if(afterIndex > index) {
                            index = afterIndex;
                            addChild(span);
                            this.dg.addDiskGroup(span.getDiskGroup());
                            
                        }
                    }
                    break;
                    default:
                        break;
                }
                // The exit line is left out of the stored lines and index - 1 is returned, so the
                // caller's loop reads that line itself next.
                if(exitKeywords.contains(key)) {
                    setLines(lines, startIndex, index);
                    return index - 1;
                }
            }
        }
        
        // Running out of input keeps every line from the header to the end and returns the last
        // index.
        setLines(lines, startIndex, index);
        return index - 1;
    }    
}
