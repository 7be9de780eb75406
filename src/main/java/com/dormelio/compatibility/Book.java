package com.dormelio.compatibility;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

/**
 * The <code>Book</code> class represents a document with pages of different sizes.
 *
 * This class is a stand-in that holds no pages and does nothing.
 * Don't attempt to use it.
 */
public class Book
    implements Pageable
{
    /**
     * The <code>Book</code> constructor.
     */
    public Book()
    {
    }


    /**
     * Returns the number of pages added to this book.
     *
     * @return	always 0.
     */
    public int getNumberOfPages()
    {
        // Zero pages, so no index is valid and every per-page accessor below throws.
        return(0);
    }


    /**
     * Returns the PageFormat of the pageIndex'th page.
     *
     * @param	pageIndex specifies which page in the book
     *			the format should be returned for.
     * @return	never returns.
     * @exception IndexOutOfBoundsException always thrown.
     */
    public PageFormat getPageFormat(final int pageIndex)
        throws IndexOutOfBoundsException
    {
        // Thrown for every index, including 0, because the book holds no pages.
        throw(new IndexOutOfBoundsException());
    }


    /**
     * Returns the Painter for the pageIndex'th page.
     *
     * @param	pageIndex the index of the page in the book.
     * @return	never returns.
     * @exception IndexOutOfBoundsException always thrown.
     */
    public Printable getPrintable(final int pageIndex)
        throws IndexOutOfBoundsException
    {
        // Same rule as getPageFormat: no index is valid.
        throw(new IndexOutOfBoundsException());
    }


    /**
     * Sets the page painter and page format for page pageIndex.
     *
     * @param	pageIndex the index of the page in the book.
     * @param	painter the Painter used for pageIndex.
     * @param	page the PageFormat used for pageIndex.
     * @exception IndexOutOfBoundsException always thrown.
     */
    public void setPage(final int pageIndex, final Printable painter, final PageFormat page)
        throws IndexOutOfBoundsException
    {
        // There is no existing page to replace, so this throws for any index. The append methods
        // below leave the count at 0.
        throw(new IndexOutOfBoundsException());
    }


    /**
     * Appends a page. Does nothing.
     *
     * @param	painter used to draw the pages in the Pageable object.
     * @param	pageFormat the default PageFormat for the pages.
     */
    public void append(final Printable painter, final PageFormat pageFormat)
    {
    }


    /**
     * Appends pages. Does nothing.
     *
     * @param	painter used to draw the pages in the <em>Pageable</em> object.
     * @param	pageFormat the default PageFormat for the pages.
     * @param	numberOfPages the number of pages in the document.
     */
    public void append(final Printable painter, final PageFormat pageFormat, final int numberOfPages)
    {
    }
}
