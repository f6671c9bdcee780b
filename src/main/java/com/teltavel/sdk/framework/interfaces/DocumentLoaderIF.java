package com.teltavel.sdk.framework.interfaces;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Builds DOM Documents from a file, a string or a stream. Per the docs below, callers must handle
 * both a null result and a thrown Exception.
 */
public interface DocumentLoaderIF {
    /**
     * Loads the XML <code>Document</code> from a filename.
     * <p>The XML may be in compressed or uncompressed format.
     * <p>This method resolves the following file name delimiters:
     * <ul>
     * <li> '\\' or '\'' Windows &amp; IBM Format;
     * <li> '/' Unix
     * </ul>
     * @param fileName
     *        a String file name
     * @return a org.w3c.dom.Document containing the parsed XML or
     *         <code>null</code> if there was a problem parsing or finding the
     *         named XML
     * @throws Exception
     */
    Document loadFromFile(String fileName) throws Exception;

    /**
     * Loads the XML <code>Document</code> from an uncompressed String.
     * <p>The XML should be in uncompressed format.
     * @param xmlString
     * @return a org.w3c.dom.Document containing the parsed XML or
     *         <code>null</code> if there was a problem parsing the XML
     * @throws Exception
     */
    Document loadFromString(String xmlString) throws Exception;

    Document loadFromStream(InputStream fileStream) throws Exception;
    
    /**
     * Takes a String rather than the InputStream of the overload above.
     */
    Document loadFromStream(String fileStream,boolean status) throws Exception;

    Document loadFromStreamOrFile(String fileStream) throws Exception;
}
