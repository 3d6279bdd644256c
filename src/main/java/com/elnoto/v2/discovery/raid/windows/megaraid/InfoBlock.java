package com.elnoto.v2.discovery.raid.windows.megaraid;

import com.elnoto.libraries.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Base for one block of MegaRAID text output. A parse reads from an index until a line whose key
 * is one of its exit keywords, keeps the lines it consumed and returns the index of its last line
 * so the caller's loop can step past it.
 */
public abstract class InfoBlock {

    /**
     * get lines
     * @return 
     */
    public String[] getLines() {
        return lines;
    }

    /**
     * parse the info block
     * @param lines
     * @param index
     * @return
     */
    public abstract int parse(String[] lines, int index);
    
    /**
     * set lines
     * @param lines
     * @param start
     * @param end 
     */
    protected void setLines(String[] lines, int start, int end) {
        // Keeps a copy of the range start inclusive to end exclusive, so changes to the caller's
        // array do not reach this block.
        this.lines = Arrays.copyOfRange(lines, start, end);
    }
    /**
     * lines that are part of this info block
     */
    protected String[] lines;
    /**
     * collection of children - some blocks have children
     */
    protected Collection<InfoBlock> children = new ArrayList<>();
    
    /**
     * Constructor
     * @param exitKeywords
     */
    public InfoBlock(Set<String> exitKeywords) {
        this.exitKeywords = exitKeywords;
    }

    public Collection<InfoBlock> getChildren() {
        return children;
    }

    public void setChildren(List<InfoBlock> children) {
        this.children = children;
    }

    public void addChildren(List<InfoBlock> children) {
        if(children == null) {
            return;
        }
        // The children collection may have been replaced through setChildren, so it is prepared
        // again before any add.
        this.children = GeneralUtils.initCollection(this.children);
        this.children.addAll(children);
    }

    public void addChild(InfoBlock child) {
        if(child == null) {
            return;
        }
        List<InfoBlock> tempCol = new ArrayList<>();
        tempCol.add(child);
        addChildren(tempCol);
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Hash and equality rest only on the captured lines, so two blocks of the same class with
        // the same text are equal whatever their children or parsed fields.
        hash = 97 * hash + Arrays.deepHashCode(this.lines);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InfoBlock other = (InfoBlock) obj;
        return Arrays.deepEquals(this.lines, other.lines);
    }
    /**
     * set of keywords that will signal we are at the end - for a given info block
     */
    protected Set<String> exitKeywords;
    /**
     * the adapter that contains this info block - if there is one
     */
    protected Integer adapterNum;
}
