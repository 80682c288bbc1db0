package it.welbevex.andlib.adapters;

/**
 * Generic interface that need to be implemented by class of the list if we want
 * to group the adapter
 */
public interface Sectionable<E> {

    /**
     * The identifier of the item not to be sectioned
     */
    public static final String NOT_SECTIONABLE_ITEM = "62736947218639";

    /**
     * Return the section to be used
     */
    public String getSection();

}
