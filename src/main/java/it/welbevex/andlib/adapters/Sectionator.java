package it.welbevex.andlib.adapters;

/**
 * Interface used as getter for section of one item
 */
public interface Sectionator<E> {

    /**
     * This method returns the section of the given item
     */
    public String getSection(E item);
    
}
