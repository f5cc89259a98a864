package com.bririrex.app.sdk.utils.function;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.helpers.DefaultHandler;

/** The function table files that FunctionRegistry reads from the assets' function/ folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FunctionRegistryTest {

    @Test
    public void anElementThatClosesBeforeTheFirstFunctionIsPassedOver() throws Exception {
        String xml = "<fwfunction mode=\"Test Model\"><group/>"
                + "<function name=\"function_data_net\" enable=\"true\"/></fwfunction>";
        Constructor<?> c = Class.forName(FunctionRegistry.class.getName() + "$FunctionXmlHandler")
                .getDeclaredConstructor();
        c.setAccessible(true);
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), (DefaultHandler) c.newInstance());
        assertTrue(FunctionRegistry.contains("Test Model", "function_data_net"));
    }
}
