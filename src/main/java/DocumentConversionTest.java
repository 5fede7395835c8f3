/*
 * Repeatedly copies one XHTML document into a numbered results folder and converts it to PDF
 * through an office process reached over a UNO socket, stopping at the first failed conversion or
 * after 10000 successes. main picks the office program folder and connection string by operating
 * system and stores them in static fields, which performConversion then reads. Each
 * performConversion call bootstraps, resolves the remote service manager, loads the copy, stores
 * it as PDF, closes the document and disposes its bridges.
 */
import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import ooo.connector.BootstrapSocketConnector;

/**
 * Test Document Conversion via URL.
 */
public class DocumentConversionTest {

 
    /**
     * The path to the installation directory of the office 
     */
    static String programDirWin = "C:/Program Files/LibreOffice/program";
    /**
     * Used on every operating system whose name does not contain "Windows".
     */
    static String programDirLinux = "/opt/libreoffice6.1/program";
    static String programDir;
    /**
     * The chosen port goes into the connection string, e.g.
     * "uno:socket,host=localhost,port=8199;urp;StarOffice.ServiceManager" on Linux.
     */
    static int oooPortWin = 8299;
    static int oooPortLinux = 8199;
    static String sourceFile = "/sourceDocument.xhtml";
    static String sConnectionString1 = "uno:socket,host=localhost,port=";
    static String sConnectionString2 = ";urp;StarOffice.ServiceManager";
    static String sConnectionString;

    public static void main(String[] args) {
        // count is raised only after a successful conversion, so after n successes it is n+1 and
        // the final message prints n.
        int count = 1;
        try {
            String osName = System.getProperty("os.name");
            if (osName.contains("Windows")) {
                programDir = programDirWin;
                sConnectionString = sConnectionString1 + oooPortWin + sConnectionString2;
            }
            else {
                // assume linux
                programDir = programDirLinux;
                sConnectionString = sConnectionString1 + oooPortLinux + sConnectionString2;
            }
            File currentDir = new File(System.getProperty("user.dir"));
            File sourceDir = new File(currentDir, "source");
            // The document is read from source/sourceDocument2.xhtml under the working directory.
            File source = new File(sourceDir, "sourceDocument2.xhtml");
            Path sPath = source.toPath();
            boolean go = true;
            while (go) {
                // Zero-padded to five digits, e.g. count 7 gives folder results/00007.
                String subDirName = String.format("%05d", count);
                File resultsDir = new File(currentDir, "results/" + subDirName);
                resultsDir.mkdirs();
                // Each conversion loads its own copy, replacing any earlier file of that name, and
                // the copy's file URI becomes the load URL.
                URI sourceUrl = Files.copy(sPath, resultsDir.toPath().resolve(sPath.getFileName()),
                        StandardCopyOption.REPLACE_EXISTING).toUri();
                File result = new File(resultsDir, "resultDocument.pdf");
                URI resultUrl = result.toURI();
    
               // A false result ends the loop without raising count.
               go = performConversion(sourceUrl.toString(), resultUrl.toString());
                if (go) count++;
                // A dot is printed for each attempt, including the failing one.
                System.out.print('.');
                // After 10000 successes count is 10001, so the loop stops here.
                if (count > 10000) {
                    System.out.println("completed 10000 iterations");
                    go = false;
                }
            }
        } catch (Exception re) {
            re.printStackTrace();
        }
 
        System.out.println("DocumentConversionTest terminated with " +
                (count - 1) + " documents converted");
        // Exits with status zero whatever the outcome.
        System.exit(0);
    }

    /**
     * Returns true only if every step through bridge disposal completes; any exception is printed
     * and gives false.
     */
    public static boolean performConversion(String source, String resultFile) {
        boolean result = false;
        try {
            BootstrapSocketConnector.bootstrap(programDir);
            XComponentContext localContext = Bootstrap.createInitialComponentContext(null);
            XMultiComponentFactory localServiceManager = localContext.getServiceManager();

            Object resolver = localServiceManager.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver",localContext);
            XUnoUrlResolver urlResolver = UnoRuntime.queryInterface(
                    XUnoUrlResolver.class, resolver);

            // Resolves the remote service manager over the socket described by sConnectionString.
            Object serviceManager = urlResolver.resolve( sConnectionString );

            XMultiServiceFactory xMsf = UnoRuntime.queryInterface( 
                    XMultiServiceFactory.class, serviceManager);
            
            
            Object desktop = xMsf.createInstance("com.sun.star.frame.Desktop");
            XComponentLoader componentLoader = UnoRuntime.queryInterface(
                    XComponentLoader.class, desktop);

            PropertyValue loadProps[] = new PropertyValue[0];
            // "_blank" opens the document in a new frame, with no search flags and no load
            // properties.
            XComponent xComponent = componentLoader.loadComponentFromURL(source, "_blank", 0, loadProps);

            XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);

            //Preparing properties
            PropertyValue[] storeProps = new PropertyValue[2];
            // Overwrite replaces an existing PDF, and FilterName selects PDF export.
            storeProps[0] = makePropertyValue("Overwrite", new Boolean(true));
            storeProps[1] = makePropertyValue("FilterName", "writer_pdf_Export");

            
            // The finally block closes the document even when storing throws, then the exception
            // still leads to false.
            try {
                xStorable.storeToURL(resultFile, storeProps);
            } finally {
                XCloseable xCloseable = UnoRuntime.queryInterface(XCloseable.class, xStorable);
            
                xCloseable.close(true);
            }

            // Dispose the bridges to both ports, so that the next call opens its own connections.
            XBridgeFactory bridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class,
                    localServiceManager.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", localContext));
            // Each bridge still open is disposed.
            for (XBridge bridge : bridgeFactory.getExistingBridges()) {
                UnoRuntime.queryInterface(XComponent.class, bridge).dispose();
            }
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

 
    
    /**
     * Builds a named property; a null name is rejected, while a null value is accepted.
     */
    public static PropertyValue makePropertyValue(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Name argument cannot be null");
            }
        PropertyValue propertyValue = new PropertyValue();
        propertyValue.Name = name;
        propertyValue.Value = value;
        return propertyValue;
        }
}
