/*
 * A Swing window that lists the system's print services and, when the print button is pressed,
 * encodes the fixed text "hello" as a 300x300 QR image and prints it on one page without a print
 * dialog. The constructor builds the panels, and loadPrinters fills the printer combo with service
 * names. printQRCode generates the image with generateQRCode and resolves the combo choice,
 * offering the default printer when nothing valid is selected. printQRCodeDirectly then looks the
 * name up again and prints through a Printable. Each step reports to the log area, and failures
 * also show a message dialog.
 */
package draravik;

import com.fazecast.jSerialComm.SerialPort;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PrintDemo extends JFrame {


    // GUI组件
    private JComboBox<String> portComboBox;
    private JTextField baudRateField;
    private JButton connectButton;
    private JButton printButton;
    private JTextArea logArea;

    // 串口相关
    private SerialPort selectedPort;
    private final Object portLock = new Object();

    //组装结果
    private StringBuilder resultData=new StringBuilder();

    /**
     * Holds the print service names from the last loadPrinters, or a single placeholder entry when
     * there are none; printQRCode compares the selected text against that placeholder.
     */
    private JComboBox<String> printerComboBox;

    private JCheckBox showPrintDialogCheckBox;

    public PrintDemo() {
        // 窗口设置
        setTitle("云理疗设备入库系统");
        setSize(800, 500);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // 顶部面板
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        add(topPanel, BorderLayout.NORTH);

        JPanel centerPanel = new JPanel(new BorderLayout());

        // 打印面板
        JPanel printPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        printPanel.setBorder(BorderFactory.createTitledBorder("打印设置"));

        printPanel.add(new JLabel("打印机:"));
        printerComboBox = new JComboBox<>();
        // Must come after the combo is created, since loadPrinters clears and fills it.
        loadPrinters();
        printPanel.add(printerComboBox);

        JButton refreshPrinterBtn = new JButton("刷新打印机");
        refreshPrinterBtn.addActionListener(e -> loadPrinters());
        printPanel.add(refreshPrinterBtn);

        printButton = new JButton("打印");
        // The encoded content is always the literal "hello"; nothing from the window feeds it.
        printButton.addActionListener(e -> printQRCode("hello"));
        printPanel.add(printButton);

        centerPanel.add(printPanel, BorderLayout.NORTH);

        // 日志区域
        logArea = new JTextArea();
        logArea.setEditable(false);
        centerPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);

        add(centerPanel, BorderLayout.CENTER);

        // Comes last because log writes to logArea, which is only assigned a few lines above.
        log("请选择打印机打印");
    }

    private void log(String message) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String timestamp = LocalDateTime.now().format(formatter);
        logArea.append("[" + timestamp + "] " + message + "\n");
        // Moving the caret to the end keeps the newest line scrolled into view.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }



    private void loadPrinters() {
        // Clearing first keeps repeated refreshes from listing each printer twice.
        printerComboBox.removeAllItems();

        // With a null flavor and null attributes, the lookup applies no filter and returns every
        // installed service.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

        for (PrintService service : printServices) {
            printerComboBox.addItem(service.getName());
        }

        // The placeholder is a normal, selectable item, so printQRCode must recognise it by its
        // text.
        if (printServices.length == 0) {
            printerComboBox.addItem("未找到打印机");
        }
    }

    private void printQRCode(String content) {
        try {
            // 1. 创建指定尺寸的二维码
            BufferedImage qrImage = generateQRCode(content, 300, 300);
            log("二维码生成成功，尺寸: 300x300");

            // 2. 获取选中的打印机
            String selectedPrinter = (String) printerComboBox.getSelectedItem();
            // The selection is null when the combo is empty, and the placeholder counts the same
            // as no choice.
            if (selectedPrinter == null || selectedPrinter.equals("未找到打印机")) {
                int result = JOptionPane.showConfirmDialog(this,
                        "未选择有效打印机，是否使用默认打印机继续？",
                        "打印机提示",
                        JOptionPane.YES_NO_OPTION);
                if (result != JOptionPane.YES_OPTION) {
                    log("用户取消打印");
                    return;
                }
                // A null name makes printQRCodeDirectly skip the lookup, so the job keeps
                // PrinterJob's default service.
                selectedPrinter = null; // 使用默认打印机
            }

            // 3. 直接打印，不使用对话框
            printQRCodeDirectly(qrImage, selectedPrinter);

        } catch (WriterException e) {
            log("生成二维码失败: " + e.getMessage());
            JOptionPane.showMessageDialog(this, "生成二维码失败: " + e.getMessage(),
                    "二维码生成错误", JOptionPane.ERROR_MESSAGE);
        } catch (PrinterException e) {
            log("打印失败: " + e.getMessage());
            JOptionPane.showMessageDialog(this, "打印失败: " + e.getMessage() +
                            "\n请检查打印机是否连接正常。",
                    "打印错误", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            log("打印过程异常: " + e.getMessage());
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "打印过程异常: " + e.getMessage(),
                    "异常", JOptionPane.ERROR_MESSAGE);
        }
    }

    // 生成二维码
    private BufferedImage generateQRCode(String content, int width, int height) throws WriterException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        // The matrix is encoded at the requested size, so for "hello" the image is 300x300 pixels.
        BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height);
        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    // 直接打印（无对话框）
    private void printQRCodeDirectly(BufferedImage qrImage, String printerName) throws PrinterException {
        // 获取默认打印任务
        PrinterJob printerJob = PrinterJob.getPrinterJob();

        // 设置打印机（如果指定了）
        if (printerName != null && !printerName.isEmpty()) {
            // The name is matched exactly against a fresh lookup. If the printer vanished since
            // the last refresh, nothing matches and the job silently keeps the default service.
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : printServices) {
                if (service.getName().equals(printerName)) {
                    printerJob.setPrintService(service);
                    break;
                }
            }
        }

        // 创建打印内容
        printerJob.setPrintable(new Printable() {
            @Override
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // Only page 0 exists, so exactly one page is printed.
                if (pageIndex > 0) {
                    return NO_SUCH_PAGE;
                }

                Graphics2D g2d = (Graphics2D) graphics;
                // Shifting the origin to the imageable corner makes all x and y below relative to
                // the printable area.
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

                // 计算合适的打印位置和尺寸
                double pageWidth = pageFormat.getImageableWidth();
                double pageHeight = pageFormat.getImageableHeight();

                int qrWidth = qrImage.getWidth();
                int qrHeight = qrImage.getHeight();

                // 如果二维码比页面大，进行等比例缩放
                if (qrWidth > pageWidth || qrHeight > pageHeight) {
                    double scaleX = pageWidth / qrWidth * 0.9;
                    double scaleY = pageHeight / qrHeight * 0.9;
                    double scale = Math.min(scaleX, scaleY);

                    int newWidth = (int) (qrWidth * scale);
                    int newHeight = (int) (qrHeight * scale);

                    // 居中打印
                    int x = (int) ((pageWidth - newWidth) / 2);
                    int y = (int) ((pageHeight - newHeight) / 2);

                    g2d.drawImage(qrImage, x, y, newWidth, newHeight, null);
                } else {
                    // 居中打印
                    int x = (int) ((pageWidth - qrWidth) / 2);
                    int y = (int) ((pageHeight - qrHeight) / 2);

                    // Drawn at one page unit per pixel, so 300 pixels come out about 4.17 inches
                    // wide. On a 468x648 area it lands at x = 84, y = 174.
                    g2d.drawImage(qrImage, x, y, null);
                }

                return PAGE_EXISTS;
            }
        });

        // 直接打印
        printerJob.print();

        // Logged only when print returned normally; it confirms the job was submitted, not that
        // paper came out.
        log("直接打印任务已提交（无对话框）");
    }



    public static void main(String[] args) {
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                // 使用系统外观
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                // If the system look and feel cannot be set, the default one stays and the window
                // still opens.
                e.printStackTrace();
            }

            new PrintDemo().setVisible(true);
        });
    }
}
