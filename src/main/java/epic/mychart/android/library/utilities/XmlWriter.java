package epic.mychart.android.library.utilities;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import epic.mychart.android.library.messages.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * Wrapper class round {@link XmlSerializer}.
 */
public class XmlWriter
{
    /**
     * Created once per instance; all output goes through this one serializer.
     */
    private final XmlSerializer serializer = Xml.newSerializer();
    private Writer writer;
    private final String namespaceUri;

    /**
     * Public constructor that's supplied with a {@link epic.mychart.android.library.utilities.CustomAsyncTask.Namespace Business Service}.
     * A default namespace is associated to the serializer. The executable block must be inside a {@link #startDocument(String, Boolean) startDocument}/{@link #endDocument() endDocument}
     * block.
     *
     * @param namespace The enumerated business service used as the default namespace.
     *
     * @see #startDocument(String, Boolean)
     * @see #endDocument()
     * @see XmlSerializer#setPrefix(String, String)
     */
    public XmlWriter(CustomAsyncTask.Namespace namespace)
    {
        this(resolveNamespace(namespace));
    }

    /**
     * Public constructor that's supplied with a {@code namespaceUri}.
     * A default namespace is associated to the serializer. The executable block must be inside a {@link #startDocument(String, Boolean) startDocument}/{@link #endDocument() endDocument}
     * block.
     *
     * @param namespaceUri The namespace used as the default namespace.
     *
     */
    public XmlWriter(String namespaceUri)
    {
        try
        {
            // This StringWriter is what toString later reads.
            this.writer = new StringWriter();
            serializer.setOutput(writer);
            // The catch always throws, so this final field is assigned on every normal exit.
            this.namespaceUri = namespaceUri;
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked, so the constructor declares no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * @see CustomAsyncTask.Namespace
     * @param namespace An enumerated {@link CustomAsyncTask.Namespace Business Service}.
     *
     * @return A <code>String</code> containing the business service for {@code namespace}.
     */
    private static String resolveNamespace(CustomAsyncTask.Namespace namespace)
    {
        return XmlUtils.getNamespaceUri(namespace);
    }

    /**
     * @see #writeAttachment(ContentResolver, int, byte[], Attachment)
     * @param resolver A {@link ContentResolver} to parse {@code attach} for an {@link InputStream}.
     * @param output The {@link XmlWriter Writer} for which to write to.
     * @param buffer A <pre>byte[]</pre> used to copy the contents of {@code attach}.
     * @param attach The {@link Attachment attachment} to parse.
     *
     * @throws IOException if {@link #writeText(String text) writeText(String)} throws an exception.
     */
    private void copyStream(ContentResolver resolver, XmlWriter output, byte[] buffer, Attachment attach) throws IOException
    {
        // Copies the attachment in pieces of at most buffer.length bytes. Each piece is encoded
        // with AuditLogger.encodeToString and written as text into the open element.
        InputStream input = null;
        try
        {
            input = resolver.openInputStream(attach.getUri());
            // A null stream writes nothing and raises no error.
            if (input != null)
            {
                int read;
                int filled = 0;
                // Full buffers only, so no chunk but the last is padded (buffer.length is a multiple of 3).
                while ((read = (input.read(buffer, filled, buffer.length - filled))) != -1)
                {
                    filled += read;
                    if (filled == buffer.length)
                    {
                        output.writeText(AuditLogger.encodeToString(buffer, filled));
                        filled = 0;
                    }
                }
                if (filled > 0)
                {
                    output.writeText(AuditLogger.encodeToString(buffer, filled));
                }
            }
        }
        finally
        {
            // Runs even when writing fails, so the stream is closed on every path.
            AuditLogger.closeQuietly(input);
        }
    }

    /**
     * @see XmlSerializer#endDocument() XmlSerializer.endDocument()
     * @throws IllegalStateException if there is a XML format violation or unbalanced tags
     *                               marked by start/end element and start/end document events
     *                               or if checkNsPrefix is true and prefix for tag or attribute
     *                               was not declared.
     */
    public void endDocument()
    {
        try
        {
            serializer.endDocument();
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes an {@link Attachment Attachment} to the <b>XML</b>. JPEG and PNG images are re-compressed and written in chunks;
     * anything else is copied as with {@link #copyStream(ContentResolver, XmlWriter, byte[], Attachment) copyStream}.
     * @see #copyStream(ContentResolver, XmlWriter, byte[], Attachment)
     *
     * @param resolver A {@link ContentResolver} to parse {@code attachment} for an {@link InputStream}.
     * @param maxAttachmentSize The size of each chunk written for a re-compressed image.
     * @param buffer A <B>byte[]</B> used to copy the contents of {@code attachment}.
     * @param attachment The attachment to parse.
     *
     * @throws IOException if {@link #writeText(String) writeText(String)} throws an exception.
     */
    public void writeAttachment(ContentResolver resolver, int maxAttachmentSize, byte[] buffer, Attachment attachment) throws IOException
    {
        // Only images with a jpeg, jpg or png extension, matched ignoring case, are re-compressed.
        // All other attachments are copied as they are.
        if (attachment.getAttachmentType() == Attachment.AttachmentType.IMAGE && (attachment.getExtension()
                .equalsIgnoreCase("jpeg") || attachment.getExtension()
                .equalsIgnoreCase("jpg") || attachment.getExtension().equalsIgnoreCase("png")))
        {
            Bitmap bmp;
            ByteArrayOutputStream output = null;
            try
            {
                // An OutOfMemoryError while decoding is handled like an unreadable file: the raw
                // copy below is used instead.
                bmp = BitmapFactory.decodeFile(attachment.getFilePath());
            }
            catch (OutOfMemoryError e)
            {
                bmp = null;
            }
            if (bmp != null)
            {
                try
                {
                    output = new ByteArrayOutputStream();

                    if (attachment.getExtension().equalsIgnoreCase("jpeg") || attachment.getExtension()
                            .equalsIgnoreCase("jpg"))
                    {
                        // Quality 50 trades image quality for size. For PNG, which is lossless,
                        // the quality value is ignored.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 50, output);
                    }
                    else if (attachment.getExtension().equalsIgnoreCase("png"))
                    {
                        bmp.compress(Bitmap.CompressFormat.PNG, 0, output);
                    }

                    byte[] binBuf = output.toByteArray();
                    // For example, 2500 bytes with maxAttachmentSize 1000 are written as chunks at
                    // offsets 0, 1000 and 2000, of lengths 1000, 1000 and 500. maxAttachmentSize
                    // must be positive, or i never advances.
                    for (int i = 0; i < binBuf.length; i += maxAttachmentSize)
                    {
                        // The third argument is the offset; the last chunk takes only the bytes
                        // that remain.
                        String s = AuditLogger.encodeToString(binBuf, i + maxAttachmentSize < binBuf.length ? maxAttachmentSize : binBuf.length - i, i);
                        this.writeText(s);
                    }
                }
                finally
                {
                    AuditLogger.closeQuietly(output);
                }
            }
            else
            {
                // Chunk size on this path is buffer.length, not maxAttachmentSize.
                this.copyStream(resolver, this, buffer, attachment);
            }
        }
        else
        {
            this.copyStream(resolver, this, buffer, attachment);
        }
    }

    /**
     * @see XmlSerializer#setOutput(Writer) XmlSerializer.setOutput(Writer)
     *
     * @param newWriter {@link Writer} to assign.
     *
     * @throws IOException if {@link XmlSerializer#setOutput(java.io.Writer) setOutput(Writer)} throws an exception.
     */
    public void setWriter(Writer newWriter) throws IOException
    {
        // The serializer is switched before the field. If setOutput throws, toString still reads
        // the old writer.
        serializer.setOutput(newWriter);
        this.writer = newWriter;
    }

    /**
     * Calls {@link #endTagWithUri(String, String) endTagWithUri} using {@code name} and the {@link #namespaceUri default namespace}.
     *
     * @param name      The name of the tag being ended.
     */
    public void endTag(String name)
    {
        endTagWithUri(name, namespaceUri);
    }

    /**
     * Calls {@link #endTagWithUri(String, String) endTagWithUri} using {@code name} and the {@code namespace} namespace.
     * @param name The name of the tag being ended.
     * @param namespace The business service of the tag being ended.
     */
    public void endTagInNamespace(String name, CustomAsyncTask.Namespace namespace)
    {
        endTagWithUri(name, resolveNamespace(namespace));
    }

    /**
     * Begins the writing of the document and binds the default namespace to the empty prefix.
     *
     * @param encoding      Encoding to write the document with.
     * @param standalone    Whether the document is standalone.
     */
    public void startDocument()
    {
        startDocument("UTF-8", null);
    }

    public void startDocument(String encoding, Boolean standalone)
    {
        try
        {
            serializer.startDocument(encoding, standalone);
            // Binds the default namespace to the empty prefix, so tags written with namespaceUri
            // come out unprefixed. This must follow startDocument and come before the first tag.
            serializer.setPrefix("", namespaceUri);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Ends an <b>XML</b> tag.
     *
     * @param name      The name of the tag being ended.
     * @param nsUri     The namespace uri of {@code name}.
     */
    public void endTagWithUri(String name, String nsUri)
    {
        try
        {
            // name and nsUri must match the innermost open start tag, or the serializer rejects
            // the call.
            serializer.endTag(nsUri, name);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Wrapper to call {@link #writeNillableElement(String, String, CustomAsyncTask.Namespace, boolean) writeNillableElement} with a {@code namespace},
     * for a non <code>nil</code> element.
     *
     * @param name          The name of the tag being added.
     * @param content       The content for the tag being added.
     * @param namespace     The business service for the tag being added.
     *
     */
    public void writeElement(String name, String content)
    {
        writeTextElement(name, content);
    }

    public void writeElement(String name, String content, CustomAsyncTask.Namespace namespace)
    {
        writeNillableElement(name, content, namespace, false);
    }

    /**
     * Wrapper to call {@link #writeElementWithUri(String, String, String, boolean) writeElementWithUri}.
     *
     * @param name          The name of the tag being added.
     * @param content       The content for the tag being added.
     * @param namespace     The business service for the tag being added.
     * @param isNil         Whether a null content is written as a nil element.
     *
     */
    public void writeNillableElement(String name, String content, CustomAsyncTask.Namespace namespace, boolean isNil)
    {
        writeElementWithUri(name, content, resolveNamespace(namespace), isNil);
    }

    /**
     * Wrapper for writing an element with namespace and attributes
     *
     * @param nsUri The namespace to be used for tag.
     * @param name  The name of the tag
     * @param content The string to be the content of the element.
     * @param isNil specifies whether the element should have an "xsi:nil = true" attribute when content is null
     *
     */
    public void writeElementWithUri(String name, String content, String nsUri, boolean isNil)
    {
        try
        {
            serializer.startTag(nsUri, name);
            // An element is nil only when isNil is set and content is null. The attribute is
            // written straight after startTag because attributes must come before any text.
            if (isNil && content == null)
            {
                // set attribute
                serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
            }
            else if (content == null)
            {
                // Null content without isNil gives an empty element rather than a nil one.
                serializer.text("");
            }
            else
            {
                // The serializer escapes markup characters, so content should be raw text, not
                // text already escaped.
                serializer.text(content);
            }
            serializer.endTag(nsUri, name);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Wrapper to call {@link #writeElementWithUri(String, String, String, boolean) writeElementWithUri} with the {@link #namespaceUri default namespace}.
     *
     * @param name          The name of the tag being added.
     * @param content       The content for the tag being added.
     * @param isNil         Whether a null content is written as a nil element.
     */
    public void writeDefaultElement(String name, String content, boolean isNil)
    {
        writeElementWithUri(name, content, namespaceUri, isNil);
    }

    /**
     * Flushes all present written data.
     * @see XmlSerializer#flush()
     *
     * @throws IOException  If an exception in {@link XmlSerializer#flush()} is thrown.
     */
    public void flush() throws IOException
    {
        // Pushes pending output to the writer. Until flush or endDocument, toString may be missing
        // recent writes.
        serializer.flush();
    }

    /**
     * Wrapper to call {@link #startTagWithUri(String, String) startTagWithUri} with the {@link #namespaceUri default namespace}.
     *
     * @param name The name of the tag to be started.
     */
    public void startTag(String name)
    {
        startTagWithUri(name, namespaceUri);
    }

    /**
     * Wrapper to call {@link #startTagWithUri(String, String) startTag}
     *
     * @param name The name of the tag to be started.
     * @param namespace The business service for the tag being started.
     */
    public void startTagInNamespace(String name, CustomAsyncTask.Namespace namespace)
    {
        startTagWithUri(name, resolveNamespace(namespace));
    }

    /**
     * Writes a start tag with {@link XmlSerializer#startTag(String, String) XmlSerializer.startTag}
     *
     * @param name          The name of the tag to be started.
     * @param nsUri         The namespace uri to use for the tag being started.
     *
     */
    public void startTagWithUri(String name, String nsUri)
    {
        try
        {
            serializer.startTag(nsUri, name);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Declares the prefix for the namespace uri on the next start tag ({@link XmlSerializer#setPrefix(String, String)}).
     */
    public void addNamespace(String prefix, String namespaceUri)
    {
        try
        {
            serializer.setPrefix(prefix, namespaceUri);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Starts a UTF-8 document that is not standalone.
     *
     * @see #startDocument(String, Boolean)
     */
    public void startUtf8Document()
    {
        // Passing false writes the standalone declaration as "no"; passing null would leave it
        // out.
        startDocument("UTF-8", false);
    }

    /**
     * Writes a text block to the currently open tag
     *
     * @param text The text to write.
     *
     * @throws IOException if {@link XmlSerializer#text(String) XmlSerializer.text(String)} throws an exception.
     */
    public void writeText(String text) throws IOException
    {
        serializer.text(text);
    }

    /**
     * Wrapper to call {@link #writeDefaultElement(String, String, boolean) writeDefaultElement} with the default namespace,
     * and for the operation to be non <code>nil</code>.
     *
     * @param name      The name of the tag being added.
     * @param content   The content for the tag being added.
     */
    public void writeTextElement(String name, String content)
    {
        writeDefaultElement(name, content, false);
    }

    /**
     * Returns a string representation of the xml contained in the tags that have been written to this instance thus far.
     *
     * @return The text that has been written thus far.
     *
     * @see  java.io.StringWriter#toString String.toString()
     */
    @Override
    public String toString()
    {
        // Reads whichever writer is current. After setWriter, that writer's toString is returned.
        return writer.toString();
    }

    /**
     * Rethrows the given checked exception unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased and unchecked, so the Throwable propagates unchanged. At call
        // sites T is inferred as RuntimeException, so checked exceptions need no declaration. The
        // return type lets callers write "throw sneakyThrow(e)", which the compiler treats as
        // ending the path.
        throw (T) thrown;
    }
}
