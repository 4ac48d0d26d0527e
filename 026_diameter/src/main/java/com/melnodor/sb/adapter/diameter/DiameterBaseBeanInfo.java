/*
 * Builds the property descriptors shown for a Diameter operator. It starts with a configuration
 * chooser listing the id of each DiameterAdapter section, then adds any descriptors from the
 * subclass. For operators that are not controllers, it ends with the optional application-commands
 * table and the error-handling flag.
 */
package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public abstract class DiameterBaseBeanInfo extends SBSimpleBeanInfo {
   /**
    * The property names used below match DiameterBase accessors: configElement,
    * applicationCommandCodes and handleDiameterErrors.
    */
   protected abstract Class<?> getBeanInfoClass();

   /**
    * A controller gets only the configuration chooser and any descriptors its subclass adds.
    */
   protected abstract boolean isController();

   // Subclasses should override this method to add any parameters that they
   // require.
   protected void addPropertyDescriptors(List<SBPropertyDescriptor> p) throws IntrospectionException {
   }

   @Override
   public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

      try {
         // The XPath selects the id setting of every DiameterAdapter section, the same value
         // DiameterBase compares against configElement.
         ConfigurationChooserPropertyDescriptor configurationChooserPropertyDescriptor = new ConfigurationChooserPropertyDescriptor(
            "configElement", "adapter-configuration/section[@name='DiameterAdapter']/setting[@name='id']/@val",
            getBeanInfoClass());
         configurationChooserPropertyDescriptor.displayName("Adapter Configuration").description(
            "The adapter configuration from the configuration file to use with this adapter.");
         // Override the default text widget, which is quite narrow, so the
         // selected value is more likely to appear in full.
         configurationChooserPropertyDescriptor.getUIHints().setTextWidth(UIHints.TextWidthHint.VERY_LONG);

         List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
         p.add(configurationChooserPropertyDescriptor);

         // Subclass descriptors are placed after the chooser and before the common optional ones,
         // which fixes their position in the returned array.
         addPropertyDescriptors(p);

         if (!isController()) {
            // The two table columns correspond to the Application|Command pairs that DiameterBase
            // parses from this property.
            p.add(new SBPropertyDescriptor("applicationCommandCodes", getBeanInfoClass()).displayName("Application Commands")
               .description(
                  "This is the list of Application and Command codes that this"
                     + " adapter instance will expose on its ports.")
               .optional().setUIHints(UIHints.create().setTableColumnNames(new String[] { "Application", "Command" })));
         }

         if (!isController()) {
            p.add(new SBPropertyDescriptor("handleDiameterErrors", getBeanInfoClass()).displayName("Handle Errors").description(
               "If enabled the operator will handle diameter error messages").optional());
         }

         return p.toArray(new SBPropertyDescriptor[0]);
      } catch (XPathExpressionException e) {
         throw new RuntimeException(e);
      }
   }

}
