/*
 * A Swing window that reads an identity reply from a device on a serial port, registers the device
 * with an HTTP service and prints a QR label for it. The connect button opens the chosen port with
 * a data listener attached. The warehousing button runs a SwingWorker that writes a fixed command
 * and polls for the reply, while the chkRead flag keeps the listener off the port. Both the
 * listener and the worker append what they read to resultData under portLock, and done() parses
 * that buffer, calls the service and stores printMsg and deviceId from its answer. The print
 * button turns printMsg into a QR image and prints it either through a dialog or straight onto a
 * 50x30 mm label with the device id above it, so the order is: open port, warehousing, then print.
 */
package draravik;

import com.alibaba.fastjson2.JSONObject;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import draravik.utils.AESUtil;
import draravik.utils.HttpUtil;

/**
 * Every button handler, process() and done() run on the Swing event thread, while the serial
 * listener and doInBackground run on other threads, so the fields those threads share are guarded
 * by portLock or marked volatile.
 */
public class Demo1 extends JFrame {
    private JComboBox<String> portComboBox;
    private JTextField baudRateField;
    private JButton connectButton, sendCommandButton, printBtn;
    private JTextArea logArea;
    /**
     * Set in toggleConnect when a port is picked and nulled again on close; the listener and the
     * worker both read the port through this field.
     */
    private SerialPort selectedPort;
    /** The ports in the combo's order as of the last refresh, which toggleConnect indexes. */
    private SerialPort[] ports;
    /**
     * Held around every read from the port and every append made by that read, so a chunk read by
     * the listener thread and one read by the worker thread are never interleaved.
     */
    private final Object portLock = new Object();

    /**
     * Emptied at the start of each sendCommand so that only bytes received for the current command
     * are parsed in done(); StringBuffer's own methods are synchronized as well.
     */
    private StringBuffer resultData = new StringBuffer();
    /**
     * False while a command's worker polls the port, so that the listener leaves the reply to it.
     */
    private volatile boolean chkRead = true;

    /**
     * Stays null until a warehousing call succeeds, and printQRCode refuses to print while it is
     * null or empty.
     */
    private String printMsg;//打印的二维码内容
    private String deviceId;//设备编号

    /**
     * Read once per window from the system property, so running with -Dwarehousing.url=<url>
     * replaces the default address.
     */
    private String warehousingUrl = System.getProperty("warehousing.url", "https://device-service.example/api/equipment/warehousing");

    private JComboBox<String> printerComboBox;
    private JCheckBox showPrintDialogCheckBox;

    public Demo1() {
        setTitle("云理疗设备入库系统");
        setSize(800, 500);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // 顶部面板
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        // 串口选择
        topPanel.add(new JLabel("串口:"));
        portComboBox = new JComboBox<>();
        // Must run after portComboBox exists; it also fills the ports array, so toggleConnect
        // never sees it null.
        refreshPorts();
        topPanel.add(portComboBox);

        // 波特率
        topPanel.add(new JLabel("波特率:"));
        baudRateField = new JTextField("115200", 10);
        topPanel.add(baudRateField);

        // 连接按钮
        connectButton = new JButton("打开串口");
        connectButton.addActionListener(e -> toggleConnect());
        topPanel.add(connectButton);

        // 发送按钮
        sendCommandButton = new JButton("设备入库");
        sendCommandButton.addActionListener(e -> sendCommand());
        // Disabled until a port opens, since sendCommand writes to selectedPort.
        sendCommandButton.setEnabled(false);
        topPanel.add(sendCommandButton);

        // 刷新串口按钮
        JButton refreshButton = new JButton("刷新串口");
        refreshButton.addActionListener(e -> refreshPorts());
        topPanel.add(refreshButton);

        add(topPanel, BorderLayout.NORTH);

        // 中间面板
        JPanel centerPanel = new JPanel(new BorderLayout());

        // 打印设置面板
        JPanel printerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        printerPanel.setBorder(BorderFactory.createTitledBorder("打印设置"));

        printerPanel.add(new JLabel("打印机:"));
        printerComboBox = new JComboBox<>();
        loadPrinters();
        printerPanel.add(printerComboBox);

        // 刷新打印机按钮
        JButton refreshPrinterBtn = new JButton("刷新打印机");
        refreshPrinterBtn.addActionListener(e -> loadPrinters());
        printerPanel.add(refreshPrinterBtn);

        // 显示打印对话框选项
        showPrintDialogCheckBox = new JCheckBox("显示打印对话框");
        printerPanel.add(showPrintDialogCheckBox);

        // 打印按钮
        printBtn = new JButton("打印二维码");
        // The lambda reads printMsg and deviceId when clicked, not when the window is built, so it
        // always uses the values from the latest successful warehousing.
        printBtn.addActionListener(e -> printQRCode(printMsg,deviceId));
        printBtn.setEnabled(false);
        printerPanel.add(printBtn);

        centerPanel.add(printerPanel, BorderLayout.NORTH);

        // 日志区域
        logArea = new JTextArea();
        logArea.setEditable(false);
        centerPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);

        add(centerPanel, BorderLayout.CENTER);

        // log writes to logArea, so this is the first point in the constructor where it may be
        // called without a NullPointerException.
        log("请选择串口并点击【打开串口】");
    }

    /**
     * Rebuilds the combo so that item i stands for ports[i]. With no ports, the single placeholder
     * sits at index 0 while ports is empty, which toggleConnect rejects because 0 >= 0.
     */
    private void refreshPorts() {
        portComboBox.removeAllItems();
        ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            portComboBox.addItem(port.getSystemPortName() + " - " + port.getDescriptivePortName());
        }
        if (ports.length == 0) {
            portComboBox.addItem("未找到串口");
        }
    }

    /**
     * The placeholder text added when nothing is found is compared by exact value in printQRCode,
     * so both strings must change together.
     */
    private void loadPrinters() {
        printerComboBox.removeAllItems();
        // Null flavor and null attributes match every print service the platform knows.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

        for (PrintService service : printServices) {
            printerComboBox.addItem(service.getName());
        }

        if (printServices.length == 0) {
            printerComboBox.addItem("未找到打印机");
        }
    }

    /**
     * Closes the open port, or opens the selected one at the typed baud rate with 8 data bits, one
     * stop bit and no parity.
     */
    private void toggleConnect() {
        if (selectedPort != null && selectedPort.isOpen()) {
            selectedPort.closePort();
            // The listener is removed and the field nulled, so a later open attaches a new
            // listener to the port it picks.
            selectedPort.removeDataListener();
            selectedPort = null;
            connectButton.setText("打开串口");
            sendCommandButton.setEnabled(false);
            log("串口已关闭");
        } else {
            int selectedIndex = portComboBox.getSelectedIndex();
            if (selectedIndex < 0) return;

            // The combo index is mapped onto the ports of the last refresh, and selecting the
            // "未找到串口" placeholder lands here.
            if (selectedIndex >= ports.length) {
                JOptionPane.showMessageDialog(this, "无效的串口选择");
                return;
            }

            // The field is assigned before the baud rate is parsed, so after a format error it
            // refers to an unopened port; the next click still takes the open branch because
            // isOpen() is false.
            selectedPort = ports[selectedIndex];

            int baudRate;
            try {
                baudRate = Integer.parseInt(baudRateField.getText().trim());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "波特率格式错误");
                return;
            }

            if (selectedPort.openPort()) {
                selectedPort.setBaudRate(baudRate);
                selectedPort.setNumDataBits(8);
                selectedPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
                selectedPort.setParity(SerialPort.NO_PARITY);
                // Semi-blocking reads return as soon as at least one byte is there, or after 2000
                // ms; the write timeout of 0 leaves writes without a timeout.
                selectedPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 0);

                selectedPort.addDataListener(new SerialPortDataListener() {
                    @Override
                    public int getListeningEvents() {
                        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                    }

                    @Override
                    public void serialEvent(SerialPortEvent event) {
                        // While a command is in flight chkRead is false, so DATA_AVAILABLE events
                        // are ignored and the bytes stay in the port for the worker's loop.
                        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE || !chkRead) {
                            return;
                        }

                        synchronized (portLock) {
                            // The buffer is sized from bytesAvailable, and the string is built
                            // from only the len bytes that readBytes actually returned.
                            byte[] newData = new byte[selectedPort.bytesAvailable()];
                            int len = selectedPort.readBytes(newData, newData.length);
                            String data = new String(newData, 0, len, StandardCharsets.UTF_8);
                            // The event runs on the serial library's thread, so the log line is
                            // handed to the Swing thread instead of touching logArea here.
                            SwingUtilities.invokeLater(() -> log("收到: " + data.trim()));
                            // Each chunk is trimmed before appending, so a CRLF or spaces at a
                            // chunk's edges disappear and adjacent chunks join directly.
                            resultData.append(data.trim());
                        }
                    }
                });

                connectButton.setText("关闭串口");
                sendCommandButton.setEnabled(true);
                log("串口 " + selectedPort.getSystemPortName() + " 打开成功，波特率: " + baudRate);
            } else {
                JOptionPane.showMessageDialog(this, "无法打开串口");
            }
        }

        // Reached after both a close and an open, but not after the early returns above.
        log("-----reslut1===" + resultData.toString());
    }

    /**
     * Sends the query on a background thread and, in done(), turns the reply into a warehousing
     * request; the button stays disabled until done() re-enables it.
     */
    private void sendCommand() {
        if (selectedPort == null || !selectedPort.isOpen()) {
            log("串口未打开");
            return;
        }

        // Clearing first drops anything the listener collected since the last command.
        resultData.setLength(0);

        sendCommandButton.setEnabled(false);
        // Set before the worker starts, so the listener stands aside for the whole exchange;
        // done() sets it back to true.
        chkRead = false;
        log("正在发送命令...");

        SwingWorker<String, String> worker = new SwingWorker<String, String>() {

            @Override
            protected String doInBackground() throws Exception {
                // The command is plain ASCII ending in CRLF and is sent unchanged each time.
                String command = "$05||*05\r\n";
                byte[] commandBytes = command.getBytes(StandardCharsets.US_ASCII);

                // publish hands messages to process(), which logs them on the Swing thread.
                publish("selectedPort=" + selectedPort.getNumDataBits());
                int bytesWritten = selectedPort.writeBytes(commandBytes, commandBytes.length);
                publish("发送: " + command.trim() + " (" + bytesWritten + " 字节)");

                long timeout = 10000;
                long startTime = System.currentTimeMillis();
                StringBuilder response = new StringBuilder();

                // Polls every 10 ms for up to 10 s, and stops early once the response holds CRLF.
                // If nothing at all arrives, "ERROR_TIMEOUT" is returned.
                while (System.currentTimeMillis() - startTime < timeout) {
                    // Uses the same lock as the data listener, which leaves the port to this loop
                    // until done(); bytes read here go to resultData too, which done() parses.
                    synchronized (portLock) {
                        if (selectedPort.bytesAvailable() > 0) {
                            byte[] buffer = new byte[selectedPort.bytesAvailable()];
                            int len = selectedPort.readBytes(buffer, buffer.length);
                            String data = new String(buffer, 0, len, StandardCharsets.UTF_8);
                            response.append(data);
                            resultData.append(data.trim());

                            // The search is over the whole accumulated response, so a CRLF split
                            // across two reads still ends the loop; it is checked only in passes
                            // that received data.
                            if (response.indexOf("\r\n") >= 0) {
                                break;
                            }
                        }
                    }
                    // The sleep runs after portLock is released, so the lock is never held while
                    // waiting.
                    Thread.sleep(10);
                }

                if (response.length() == 0) {
                    return "ERROR_TIMEOUT";
                } else {
                    return response.toString().trim();
                }
            }

            @Override
            protected void process(List<String> chunks) {
                for (String message : chunks) {
                    log(message);
                }
            }

            @Override
            protected void done() {
                // done() runs on the Swing thread after doInBackground finishes, also when it
                // throws, and since get() is not called here such a failure shows only as an empty
                // or partial resultData.
                chkRead = true;
                log("-----reslut2===" + resultData.toString());

                // Grabs the chunks the serial-event listener and the polling loop appended under
                // portLock. This is parsed, not the string returned by doInBackground.
                String qrContent = resultData.toString().trim();
                // A reply without '*' counts as failed. For a buffer like "X|MUabc|UNdef|*", the
                // split gives "X", "MUabc", "UNdef" and "*"; mu becomes "abc" with its prefix
                // dropped, while un keeps "UNdef" whole.
                if (qrContent.contains("*")) {
                    String[] split = qrContent.split("\\|");
                    String un = null;
                    String mu = null;
                    // If a prefix occurs in several fields, the last one wins.
                    for (String s : split) {
                        if (s.startsWith("MU")) {
                            mu = s.substring(2);
                        }
                        if (s.startsWith("UN")) {
                            un = s;
                        }
                    }
                    if (mu != null && un != null) {
                        String encrypt = null;
                        try {
                            // The encrypted mu goes out as the s-key header next to the plain mu
                            // and un query parameters; any exception stops here and re-enables the
                            // button.
                            encrypt = AESUtil.encrypt(mu);
                        } catch (Exception e) {
                            log("数据加密出错!");
                            sendCommandButton.setEnabled(true);
                            return;
                        }

                        Map<String, String> header = new HashMap<>();
                        header.put("s-key", encrypt);
                        Map<String, String> param = new HashMap<>();
                        param.put("mu", mu);
                        param.put("un", un);

                        log("准备执行设备入库请求");
                        String s = null;
                        try {
                            // This call runs on the Swing thread, so the window does not respond
                            // until it returns; any exception it throws is reported to the user as
                            // a timeout.
                            s = HttpUtil.doGet(warehousingUrl, header, param);
                        } catch (Exception e) {
                            log("http请求超时...");
                            JOptionPane.showMessageDialog(null, "请求超时，请检查网络是否正常！");
                            sendCommandButton.setEnabled(true);
                            return;
                        }
                        log("入库返回数据：" + s);
                        // The body is expected to be a JSON object with an integer rescode and, on
                        // success, a data object holding deviceId and muid.
                        JSONObject jsonObject = JSONObject.parseObject(s);
                        Integer rescode = jsonObject.getInteger("rescode");
                        // rescode is unboxed for this comparison, and any value other than 200
                        // keeps the print button in its current state.
                        if (rescode != 200) {
                            JOptionPane.showMessageDialog(null, "入库失败，请稍后重试");
                            sendCommandButton.setEnabled(true);
                            return;
                        }

                        JSONObject data = jsonObject.getJSONObject("data");
                        String deviceId = data.getString("deviceId");
                        String muid = data.getString("muid");

                        // QR payload is "deviceId|muid||1.0". The print button reads printMsg and
                        // deviceId later, so both stay in place until the next successful
                        // warehousing.
                        printMsg = deviceId + "|" + muid + "||1.0";
                        // The local deviceId shadows the field, so the field has to be named
                        // through Demo1.this.
                        Demo1.this.deviceId = deviceId;

                        JOptionPane.showMessageDialog(null, "入库成功！请打印二维码");
                        // Enabled only here, so printing is possible only after at least one
                        // warehousing call has succeeded.
                        printBtn.setEnabled(true);
                        sendCommandButton.setEnabled(true);

                    } else {
                        JOptionPane.showMessageDialog(null, "获取设备信息失败，请重试");
                        sendCommandButton.setEnabled(true);
                    }
                } else {
                    JOptionPane.showMessageDialog(null, "获取设备信息失败，请重试");
                    sendCommandButton.setEnabled(true);
                }
            }
        };
        // execute returns immediately; doInBackground then runs on a worker thread, and done() is
        // queued on the Swing thread afterwards.
        worker.execute();
    }


    // 核心打印方法
    private void printQRCode(String content, String deviceID) {
        // Before the first successful warehousing printMsg is null, so this check catches a click
        // made too early.
        if (content == null || content.length() == 0) {
            JOptionPane.showMessageDialog(this, "打印内容不能为空！");
            return;
        }

        try {
            // 生成较高分辨率的二维码
            BufferedImage qrImage = generateQRCode(content, 200, 200);
            log("二维码生成成功，尺寸: 200x200");

            String printerName = (String) printerComboBox.getSelectedItem();
            // A null selection or the placeholder item means no usable printer was picked, and the
            // user may fall back to the job's default service.
            if (printerName == null || printerName.equals("未找到打印机")) {
                int choice = JOptionPane.showConfirmDialog(
                        this,
                        "未选择有效打印机，是否使用默认打印机继续？",
                        "打印机提示",
                        JOptionPane.YES_NO_OPTION
                );
                if (choice != JOptionPane.YES_OPTION) {
                    log("用户取消打印");
                    return;
                }
                // A null name makes the print methods skip their lookup, so the PrinterJob keeps
                // its default print service.
                printerName = null;
            }


            // Only the direct path draws the device id as text above the code; the dialog path
            // prints the bare QR image on the default page.
            if (showPrintDialogCheckBox.isSelected()) {
                printQRCodeWithDialog(qrImage, printerName);
            } else {
                printQRCodeDirectly(qrImage, printerName, deviceID);
                log("直接打印任务已提交（无对话框）");
            }

        } catch (WriterException e) {
            log("生成二维码失败: " + e.getMessage());
            JOptionPane.showMessageDialog(this, "生成二维码失败: " + e.getMessage(), "二维码生成错误", JOptionPane.ERROR_MESSAGE);
        } catch (PrinterException e) {
            log("打印失败: " + e.getMessage());
            JOptionPane.showMessageDialog(this, "打印失败: " + e.getMessage() + "\n请检查打印机是否连接正常。", "打印错误", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            log("打印过程异常: " + e.getMessage());
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "打印过程异常: " + e.getMessage(), "异常", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * 生成二维码
     */
    static BufferedImage generateQRCode(String content, int width, int height) throws WriterException {
        // The encoder fits the modules into the requested size, and the BitMatrix is turned into a
        // black-and-white image of matching dimensions.
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height);
        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    /**
     * 直接打印二维码（无对话框）
     * 纸张: 50x30mm
     * 上方: 居中文字
     * 下方: 二维码（超出可用区域时等比例缩放）
     * HubForm 也用它打印标签。
     */
    static void printQRCodeDirectly(BufferedImage qrImage, String printerName, String serialNumber) throws PrinterException {
        // 获取打印机任务
        PrinterJob job = PrinterJob.getPrinterJob();

        // 设置指定打印机
        if (printerName != null && !printerName.isEmpty()) {
            // The name must match exactly; if no service matches, the job keeps its default
            // service.
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : printServices) {
                if (service.getName().equals(printerName)) {
                    job.setPrintService(service);
                    break;
                }
            }
        }

        // ===== 直接设置纸张尺寸为50mm x 30mm =====
        double labelWidthMM = 50;   // 标签宽度
        double labelHeightMM = 30;  // 标签高度

        // 将毫米转换为点（1英寸=72点）
        double widthInPoints = labelWidthMM / 25.4 * 72;
        double heightInPoints = labelHeightMM / 25.4 * 72;

        // 创建纸张对象（Paper）并设置尺寸
        Paper paper = new Paper();
        paper.setSize(widthInPoints, heightInPoints);
        // Zero margins, so the imageable origin is (0,0) and the imageable size equals the paper
        // size.
        paper.setImageableArea(0, 0, widthInPoints, heightInPoints); // 全区域可打印

        // 获取默认PageFormat并应用新纸张
        PageFormat pageFormat = job.defaultPage();
        // This format is passed to setPrintable below, which is how the label size reaches the
        // print call.
        pageFormat.setPaper(paper);
        pageFormat.setOrientation(PageFormat.PORTRAIT);

        // 设置打印内容
        job.setPrintable(new Printable() {
            @Override
            public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
                // Only page 0 exists, so the job prints a single label.
                if (pageIndex > 0) {
                    return NO_SUCH_PAGE;
                }

                Graphics2D g2d = (Graphics2D) graphics;
                g2d.translate(pf.getImageableX(), pf.getImageableY());

                // 获取可打印区域（50mm x 30mm）
                double imgWidth = pf.getImageableWidth();
                double imgHeight = pf.getImageableHeight();

                // ===== 1. 绘制上方文字（居中）=====
                String text = "序列号:" + serialNumber;
                g2d.setColor(Color.BLACK);

                // 设置字体
                g2d.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));

                // 计算文字位置
                FontMetrics fm = g2d.getFontMetrics();
                int textWidth = fm.stringWidth(text);
                int textHeight = fm.getHeight();
                // Centred horizontally; text wider than the label gives a negative x and is
                // clipped on both sides.
                int textX = (int) ((imgWidth - textWidth) / 2);
                // drawString places the baseline, so adding the ascent puts the top of the text 7
                // points below the top edge.
                int textY = 7 + fm.getAscent(); // 顶部留7点边距
                g2d.drawString(text, textX, textY);

                // ===== 2. 绘制下方二维码 =====
                int qrWidth = qrImage.getWidth();
                int qrHeight = qrImage.getHeight();

                // 计算可用于二维码的空间（总高度减去文字和间隔）
                double availableHeight = imgHeight - (textHeight + 2); // 文字高度+2点间隔

                int newQrWidth = qrWidth;
                int newQrHeight = qrHeight;
                // 超出可用区域时等比例缩小
                if (qrWidth > imgWidth || qrHeight > availableHeight) {
                    // 计算二维码缩放比例（保持宽高比）
                    double scaleX = imgWidth / qrWidth * 0.95; // 留5%边距
                    double scaleY = availableHeight / qrHeight * 0.95;
                    double scale = Math.min(scaleX, scaleY); // 取较小值确保不超出

                    // 应用缩放
                    newQrWidth = (int) (qrWidth * scale);
                    newQrHeight = (int) (qrHeight * scale);
                }

                // 居中绘制二维码
                int qrX = (int) ((imgWidth - newQrWidth) / 2);
                // The code starts just below the text's descent, one point under the text line.
                int qrY = textY + fm.getDescent() + 1; // 文字下方1点间隔

                // The overload with a width and height scales the image as it draws; a null
                // observer works here because a BufferedImage is already fully loaded.
                g2d.drawImage(qrImage, qrX, qrY, newQrWidth, newQrHeight, null);

                return PAGE_EXISTS;
            }
        }, pageFormat);

        // 直接开始打印（无对话框）
        job.print();
    }


    /**
     * 打印二维码（显示打印对话框）
     */
    private void printQRCodeWithDialog(BufferedImage qrImage, String printerName) throws PrinterException {
        // Uses the job's default page rather than the label size, and centres the image with a 10%
        // margin when scaling is needed.
        PrinterJob job = PrinterJob.getPrinterJob();

        // 设置指定打印机
        if (printerName != null && !printerName.isEmpty()) {
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : printServices) {
                if (service.getName().equals(printerName)) {
                    job.setPrintService(service);
                    break;
                }
            }
        }

        // 设置打印内容
        job.setPrintable(new Printable() {
            @Override
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                if (pageIndex > 0) {
                    return NO_SUCH_PAGE;
                }

                Graphics2D g2d = (Graphics2D) graphics;
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

                double pageWidth = pageFormat.getImageableWidth();
                double pageHeight = pageFormat.getImageableHeight();
                int qrWidth = qrImage.getWidth();
                int qrHeight = qrImage.getHeight();

                // Example: on a 150x150 point imageable area, a 200x200 image gets scale =
                // 150/200*0.9 = 0.675, so it is drawn at 135x135 at (7,7).
                if (qrWidth > pageWidth || qrHeight > pageHeight) {
                    double scaleX = pageWidth / qrWidth * 0.9;
                    double scaleY = pageHeight / qrHeight * 0.9;
                    double scale = Math.min(scaleX, scaleY);

                    int newWidth = (int) (qrWidth * scale);
                    int newHeight = (int) (qrHeight * scale);

                    int x = (int) ((pageWidth - newWidth) / 2);
                    int y = (int) ((pageHeight - newHeight) / 2);

                    g2d.drawImage(qrImage, x, y, newWidth, newHeight, null);
                } else {
                    // An image that fits is drawn at its own size, centred, with no scaling.
                    int x = (int) ((pageWidth - qrWidth) / 2);
                    int y = (int) ((pageHeight - qrHeight) / 2);
                    g2d.drawImage(qrImage, x, y, null);
                }

                return PAGE_EXISTS;
            }
        });

        // 显示打印对话框
        if (job.printDialog()) {
            job.print();
            log("✅ 打印任务已提交（显示对话框）");
        } else {
            log("ℹ️ 用户取消打印");
        }
    }

    /**
     * 直接打印（无对话框，最简方法）
     */
    private void printQRCodeDirectly(BufferedImage qrImage, String printerName) throws PrinterException {
        // The same drawing as the dialog version, sent with no dialog on the job's default page;
        // printQRCode calls the three-argument overload instead.
        PrinterJob job = PrinterJob.getPrinterJob();

        // 设置指定打印机
        if (printerName != null && !printerName.isEmpty()) {
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : printServices) {
                if (service.getName().equals(printerName)) {
                    job.setPrintService(service);
                    break;
                }
            }
        }

        // 设置打印内容
        job.setPrintable(new Printable() {
            @Override
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                if (pageIndex > 0) {
                    return NO_SUCH_PAGE;
                }

                Graphics2D g2d = (Graphics2D) graphics;
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

                double pageWidth = pageFormat.getImageableWidth();
                double pageHeight = pageFormat.getImageableHeight();
                int qrWidth = qrImage.getWidth();
                int qrHeight = qrImage.getHeight();

                if (qrWidth > pageWidth || qrHeight > pageHeight) {
                    double scaleX = pageWidth / qrWidth * 0.9;
                    double scaleY = pageHeight / qrHeight * 0.9;
                    double scale = Math.min(scaleX, scaleY);

                    int newWidth = (int) (qrWidth * scale);
                    int newHeight = (int) (qrHeight * scale);

                    int x = (int) ((pageWidth - newWidth) / 2);
                    int y = (int) ((pageHeight - newHeight) / 2);

                    g2d.drawImage(qrImage, x, y, newWidth, newHeight, null);
                } else {
                    int x = (int) ((pageWidth - qrWidth) / 2);
                    int y = (int) ((pageHeight - qrHeight) / 2);
                    g2d.drawImage(qrImage, x, y, null);
                }

                return PAGE_EXISTS;
            }
        });

        // 直接开始打印（无对话框）
        job.print();
        log("直接打印任务已提交（无对话框）");
    }

    /**
     * Touches logArea, so it must run on the Swing thread; the listener reaches it through
     * invokeLater and the worker through publish.
     */
    private void log(String message) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String timestamp = LocalDateTime.now().format(formatter);

        logArea.append("[" + timestamp + "] " + message + "\n");
        // Moving the caret to the end keeps the newest line visible in the scroll pane.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    public static void main(String[] args) {
        // The look-and-feel is set before the frame is built so that its components pick it up; if
        // it fails, the stack trace is printed and the default look is used.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Demo1().setVisible(true);
        });
    }
}
