package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Upgrades a model file to format V.0.15. The code records no change of the elements Model and
 * XSystem read for this version, so the tree passes unchanged and XMLConverter writes it back under
 * the new version comment.
 */
class Converter_15 {

    static XMLNode convert(XMLNode node) {
        return node;
    }
}
