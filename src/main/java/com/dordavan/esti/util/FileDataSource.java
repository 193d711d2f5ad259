package com.dordavan.esti.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Tiny framework to use files for activation data sources.
 */
public class FileDataSource implements DataSource
{
    /**
     * The MIME type of the file.
     */
    private String m_type;

    /**
     * The file to get the stream content from.
     */
    private File m_file;

    /**
     * The stream used for the data source.
     */
    private InputStream m_stream;

    /**
     * Creates a new file based data source.
     *
     * @param mime_type  the MIME type of the file data.
     * @param file  the file to stream data from.
     */
    public FileDataSource(String mime_type, File file)
    {
        m_type = mime_type;
        m_file = file;
    }

    /**
     * Returns the MIME type of the content in the data source.
     * 
     * @return   the MIME type of the content in the data source.
     */
    @Override
    public String getContentType()
    {
        return m_type;
    }

    /**
     * Return an InputStream for reading data from the file. Each call opens
     * a new stream from the start of the file.
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        m_stream = new FileInputStream(m_file);

        return m_stream;
    }

    /**
     * This data source has no name; always returns null.
     */
    @Override
    public String getName()
    {
        return null;
    }

    /**
     * Writing is not supported; always returns null.
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return null;
    }
}
