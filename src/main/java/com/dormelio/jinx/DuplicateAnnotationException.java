package com.dormelio.jinx;

/**
 * Thrown when an annotation is added to a VCR file under a name that is
 * already annotated.
 */
public class DuplicateAnnotationException extends Exception
{
    /**
     * Create an exception naming the annotation.
     *
     * @param name the name of the annotation.
     */
    public DuplicateAnnotationException(String name)
    {
        super(name);
    }
}
