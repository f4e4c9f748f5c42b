/*
 * Adapts the JCE library services for the agent. init points java.library.path at the native
 * library folder for the current OS, loads the provider and opens the private key container.
 * signDoc and getUserCertificate delegate to the signing and certificate services and rewrap their
 * failures as AgentExeption. The three library services arrive through the constructor and the
 * library folders come from configuration.
 */
package by.telvavan.udfl.service.impl;

import by.telvavan.jce.cert.JceCertService;
import by.telvavan.jce.domain.UserCertificate;
import by.telvavan.jce.init.JceInitService;
import by.telvavan.jce.sgn.JceSgnService;
import by.telvavan.udfl.exeption.AgentExeption;
import by.telvavan.udfl.service.AvJceService;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AvJceServiceImpl implements AvJceService {
    private static final Logger log = LoggerFactory.getLogger(AvJceServiceImpl.class);

    private JceInitService jceInitService;
    private JceSgnService jceSgnService;
    private JceCertService jceCertService;

    @Value("${app.config.java-library-path-linux}")
    String javaLibraryPathLinux;
    @Value("${app.config.java-library-path-win}")
    String javaLibraryPathWin;

    public AvJceServiceImpl(JceInitService jceInitService, JceSgnService jceSgnService, JceCertService jceCertService) {
        this.jceInitService = jceInitService;
        this.jceSgnService = jceSgnService;
        this.jceCertService = jceCertService;
    }

    @Override
    public void init(String alias, String password) throws AgentExeption {
        // Setup is skipped only when both alias and password are null or blank; either one with
        // text is enough to proceed.
        if (!StringUtils.hasText(alias) && !StringUtils.hasText(password)) {
            return;
        }

        try {
            setJavaLibraryPath();
            jceInitService.initAvestProvider();
        } catch (Exception e) {
            log.error("Error init AvestProvider!", e);
            // The cause is logged here but not attached to the thrown AgentExeption.
            throw new AgentExeption("Error init AvestProvider!");
        }

        try {
            log.trace("alias: {}", alias);
            // The third argument is passed as null; a false result is not treated as an error and
            // only skips the log line.
            boolean isInit = jceInitService.initPrivateKey(alias, password, null);
            if (isInit) {
                log.info("Доступ к контейнеру {} получен.", alias);
            }
        } catch (Exception e){
            log.error("Error init PrivateKey! " + alias, e);
            throw new AgentExeption("Error init PrivateKey! " + alias);
        }
    }

    /**
     * Builds <configured dir><separator><os><bits>, e.g. "libs" on 64-bit Windows with
     * sun.arch.data.model=64 gives libs\win64. On macOS the property is set to an empty string.
     * The bit count falls back to com.ibm.vm.bitmode and is appended as the text "null" if both
     * are absent.
     */
    private void setJavaLibraryPath() {
        StringBuilder path = new StringBuilder();
        String osName = System.getProperty("os.name").toLowerCase();
        String model = System.getProperty("sun.arch.data.model", System.getProperty("com.ibm.vm.bitmode"));

        if (osName.contains("windows")) {
            path.append(javaLibraryPathWin);
            path.append(File.separator);
            path.append("win");
            path.append(model);
        } else if (osName.contains("mac os")) {
            // no library path is set for macOS
        } else {
            // linux or unix
            path.append(javaLibraryPathLinux);
            path.append(File.separator);
            path.append("linux");
            path.append(model);
        }
        log.debug("Path to AvJceProv: {}", path.toString());
        System.setProperty("java.library.path", path.toString());
    }

    @Override
    public byte[] signDoc(byte[] data, boolean detached) throws AgentExeption {
        try {
            return jceSgnService.sign(data, detached);
        } catch (Exception e) {
            throw new AgentExeption("Error create CMS!", e);
        }
    }

    @Override
    public UserCertificate getUserCertificate() throws AgentExeption {
        try {
            return jceCertService.define(jceInitService.getX509Certificate());
        } catch (NullPointerException | IOException e) {
            throw new AgentExeption("Error obtain UserCertificate!", e);
        }
    }
}
