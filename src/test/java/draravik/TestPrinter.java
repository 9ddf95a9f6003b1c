/*
 * Tests reach this printer through INSTANCE: they clear pages, let the program print through the
 * Java print API, then read pages back and turn each into text with decode. The static block runs
 * when the class is first used, so the provider exists only from then on. The tests here touch
 * INSTANCE before starting a program, which loads the class. Jobs render on the caller's thread,
 * and most listener and attribute methods do nothing or answer empty, false or null.
 */
package draravik;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * A print service for tests: it draws each page it is given onto an image, three times the page's
 * size in points, and keeps the images. Registered as a lookup provider, so it is listed and, where
 * the system has no default printer, is the default.
 */
class TestPrinter implements PrintService {
    /**
     * Tests pick the printer by this text as a prefix of a combo box item.
     */
    static final String NAME = "测试打印机";
    /**
     * One instance shared by all test classes; its pages carry over between tests unless cleared.
     */
    static final TestPrinter INSTANCE = new TestPrinter();
    /**
     * Pixels per point: a 200×100 point page gives a 600×300 image.
     */
    private static final int SCALE = 3;

    /**
     * Filled on the printing thread and read on the test thread; the copy-on-write list lets tests
     * count and read it without locking.
     */
    final List<BufferedImage> pages = new CopyOnWriteArrayList<>();

    static {
        // Registered once per JVM, when the class loads; lookups made before that do not see this
        // printer.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return new PrintService[]{INSTANCE};
            }

            public PrintService[] getPrintServices() {
                return new PrintService[]{INSTANCE};
            }

            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }

            public PrintService getDefaultPrintService() {
                return INSTANCE;
            }
        });
    }

    /** The text of the QR code on the page, or null where none is found. */
    static String decode(BufferedImage page) {
        try {
            // Image to luminance, HybridBinarizer to a black-and-white bitmap, then QRCodeReader;
            // TRY_HARDER trades speed for a more thorough search.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(page)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return new QRCodeReader().decode(bitmap, hints).getText();
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        return NAME;
    }

    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {
            public PrintService getPrintService() {
                return TestPrinter.this;
            }

            // The job keeps no attributes and drops every listener, so a program waiting for job
            // events never hears of one.
            public PrintJobAttributeSet getAttributes() {
                return null;
            }

            public void addPrintJobListener(PrintJobListener listener) {
            }

            public void removePrintJobListener(PrintJobListener listener) {
            }

            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
            }

            public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
            }

            // Rendering finishes before print returns, and request attributes such as copies are
            // ignored.
            public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
                try {
                    Pageable pageable = (Pageable) doc.getPrintData();
                    // With UNKNOWN_NUMBER_OF_PAGES, the loop runs until the Printable answers
                    // NO_SUCH_PAGE.
                    int count = pageable.getNumberOfPages();
                    for (int i = 0; count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count; i++) {
                        PageFormat format = pageable.getPageFormat(i);
                        // Sizes are cut to whole points before scaling, e.g. 283.46 points give
                        // 283 × 3 = 849 pixels.
                        BufferedImage image = new BufferedImage((int) format.getWidth() * SCALE,
                                (int) format.getHeight() * SCALE, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = image.createGraphics();
                        g.setColor(Color.WHITE);
                        // Without this fill, areas the Printable leaves undrawn would be the black
                        // of a fresh TYPE_INT_RGB image.
                        g.fillRect(0, 0, image.getWidth(), image.getHeight());
                        // The Printable draws in points, while the image holds three pixels per
                        // point.
                        g.scale(SCALE, SCALE);
                        int result = pageable.getPrintable(i).print(g, format, i);
                        g.dispose();
                        // The image drawn for a NO_SUCH_PAGE answer is dropped, so pages holds
                        // only real pages.
                        if (result == Printable.NO_SUCH_PAGE) {
                            break;
                        }
                        pages.add(image);
                    }
                } catch (Exception e) {
                    // Any failure while rendering reaches the caller as a PrintException wrapping
                    // its cause.
                    throw new PrintException(e);
                }
            }
        };
    }

    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public PrintServiceAttributeSet getAttributes() {
        // A new, empty set on each call.
        return new HashPrintServiceAttributeSet();
    }

    /**
     * This and the attribute methods below report no values, categories or support, so a caller
     * finds no options to set.
     */
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return null;
    }

    public DocFlavor[] getSupportedDocFlavors() {
        // Only service-formatted flavors, where the caller hands over drawing code rather than a
        // byte stream.
        return new DocFlavor[]{DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
    }

    public boolean isDocFlavorSupported(DocFlavor flavor) {
        // Any flavor other than the two above is unsupported.
        return List.of(getSupportedDocFlavors()).contains(flavor);
    }

    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }
}
