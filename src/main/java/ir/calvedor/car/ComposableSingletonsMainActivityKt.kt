package ir.calvedor.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda instances shared by the MainActivity UI.
object `ComposableSingletons$MainActivityKt` {
    /**
     * Each property is built once, when the object is first touched, and is reused on every
     * recomposition. Call sites therefore pass the same instance each time, and Compose can treat
     * the content parameter as unchanged and skip that child. The first argument is the group key
     * for the lambda. It must stay distinct from the other keys in this object and stable between
     * runs, or restart groups and tooling can mismatch. false marks the lambda as untracked, which
     * fits because the block never changes after this assignment.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(809355381, false, ComposableSingletonsMainActivityKt1) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Every Function3 in this object takes (scope, composer, changed). The Int is Compose's
     * changed bitmask for the caller's parameters. Pass it through as received rather than a fixed
     * value, or skipping decisions inside the block may be wrong.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1027814410, false, ComposableSingletonsMainActivityKt31) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1386091830, false, ComposableSingletonsMainActivityKt42) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1437275595, false, ComposableSingletonsMainActivityKt53) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(794201529, false, ComposableSingletonsMainActivityKt64) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-388816006, false, ComposableSingletonsMainActivityKt75) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(1661557707, false, ComposableSingletonsMainActivityKt86) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-1680035463, false, ComposableSingletonsMainActivityKt97) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1171996066, false, ComposableSingletonsMainActivityKt108) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(1281261402, false, ComposableSingletonsMainActivityKt2) as Function2<Composer, Int, Unit>

    /**
     * The only ColumnScope entry. It may be handed only to a slot whose content runs inside a
     * Column-style scope. Putting it in a RowScope slot compiles, because of the cast, but fails
     * when called.
     */
    internal val lambda_11: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(404504838, false, ComposableSingletonsMainActivityKt13) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(1429112671, false, ComposableSingletonsMainActivityKt23) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(-1643252000, false, ComposableSingletonsMainActivityKt24) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-420649375, false, ComposableSingletonsMainActivityKt25) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(384390966, false, ComposableSingletonsMainActivityKt26) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(293080760, false, ComposableSingletonsMainActivityKt27) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1349977039, false, ComposableSingletonsMainActivityKt28) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-27289502, false, ComposableSingletonsMainActivityKt29) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(-1740093126, false, ComposableSingletonsMainActivityKt30) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(882132615, false, ComposableSingletonsMainActivityKt32) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-265294188, false, ComposableSingletonsMainActivityKt33) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(-1537845366, false, ComposableSingletonsMainActivityKt34) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(166296561, false, ComposableSingletonsMainActivityKt35) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1287373344, false, ComposableSingletonsMainActivityKt36) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(445952266, false, ComposableSingletonsMainActivityKt37) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-433192764, false, ComposableSingletonsMainActivityKt38) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(1725378152, false, ComposableSingletonsMainActivityKt39) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(-1006923233, false, ComposableSingletonsMainActivityKt40) as Function2<Composer, Int, Unit>

    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(1432291369, false, ComposableSingletonsMainActivityKt41) as Function2<Composer, Int, Unit>

    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-88784436, false, ComposableSingletonsMainActivityKt43) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(-759267737, false, ComposableSingletonsMainActivityKt44) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(-1294481726, false, ComposableSingletonsMainActivityKt45) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(88049761, false, ComposableSingletonsMainActivityKt46) as Function2<Composer, Int, Unit>

    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(292836388, false, ComposableSingletonsMainActivityKt47) as Function2<Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(1879067483, false, ComposableSingletonsMainActivityKt48) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(1037089117, false, ComposableSingletonsMainActivityKt49) as Function2<Composer, Int, Unit>

    internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(1304529466, false, ComposableSingletonsMainActivityKt50) as Function2<Composer, Int, Unit>

    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(-2105300825, false, ComposableSingletonsMainActivityKt51) as Function2<Composer, Int, Unit>

    internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(-223028066, false, ComposableSingletonsMainActivityKt52) as Function2<Composer, Int, Unit>

    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-208130423, false, ComposableSingletonsMainActivityKt54) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1340780549, false, ComposableSingletonsMainActivityKt55) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(1888617717, false, ComposableSingletonsMainActivityKt56) as Function2<Composer, Int, Unit>

    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1572541868, false, ComposableSingletonsMainActivityKt57) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(-1044033735, false, ComposableSingletonsMainActivityKt58) as Function2<Composer, Int, Unit>

    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(-1437032680, false, ComposableSingletonsMainActivityKt59) as Function2<Composer, Int, Unit>

    internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(-1830031625, false, ComposableSingletonsMainActivityKt60) as Function2<Composer, Int, Unit>

    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1184153515, false, ComposableSingletonsMainActivityKt61) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1446696999, false, ComposableSingletonsMainActivityKt62) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(-1825421033, false, ComposableSingletonsMainActivityKt63) as Function2<Composer, Int, Unit>

    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(243982438, false, ComposableSingletonsMainActivityKt65) as Function2<Composer, Int, Unit>

    /**
     * LazyItemScope content is meant for a lazy list item. Because the instance is shared, every
     * item that uses it receives the same lambda. The block can therefore depend only on the scope
     * and composer it is given, not on per-item data.
     */
    internal val lambda_51: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1541839082, false, ComposableSingletonsMainActivityKt66) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-715954398, false, ComposableSingletonsMainActivityKt67) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The second LazyItemScope entry. Like lambda_51, it must not capture anything that differs
     * between items.
     */
    internal val lambda_53: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(693534107, false, ComposableSingletonsMainActivityKt68) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(1293836315, false, ComposableSingletonsMainActivityKt69) as Function2<Composer, Int, Unit>

    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1559648148, false, ComposableSingletonsMainActivityKt70) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1158816792, false, ComposableSingletonsMainActivityKt71) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(1800292030, false, ComposableSingletonsMainActivityKt72) as Function2<Composer, Int, Unit>

    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(1283027513, false, ComposableSingletonsMainActivityKt73) as Function2<Composer, Int, Unit>

    internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(-1785693992, false, ComposableSingletonsMainActivityKt74) as Function2<Composer, Int, Unit>

    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2127031625, false, ComposableSingletonsMainActivityKt76) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1708889845, false, ComposableSingletonsMainActivityKt77) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1878540861, false, ComposableSingletonsMainActivityKt78) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_63: Function2<Composer, Int, Unit> = composableLambdaInstance(361282060, false, ComposableSingletonsMainActivityKt79) as Function2<Composer, Int, Unit>

    internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(1328267139, false, ComposableSingletonsMainActivityKt80) as Function2<Composer, Int, Unit>

    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-174736392, false, ComposableSingletonsMainActivityKt81) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(619178236, false, ComposableSingletonsMainActivityKt82) as Function2<Composer, Int, Unit>

    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1998072795, false, ComposableSingletonsMainActivityKt83) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-395140424, false, ComposableSingletonsMainActivityKt84) as Function2<Composer, Int, Unit>

    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(1098772025, false, ComposableSingletonsMainActivityKt85) as Function2<Composer, Int, Unit>

    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(-62270730, false, ComposableSingletonsMainActivityKt87) as Function2<Composer, Int, Unit>

    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(-1213826021, false, ComposableSingletonsMainActivityKt88) as Function2<Composer, Int, Unit>

    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(887731676, false, ComposableSingletonsMainActivityKt89) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1457466760, false, ComposableSingletonsMainActivityKt90) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(-24646679, false, ComposableSingletonsMainActivityKt91) as Function2<Composer, Int, Unit>

    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(-1011229368, false, ComposableSingletonsMainActivityKt92) as Function2<Composer, Int, Unit>

    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(131615636, false, ComposableSingletonsMainActivityKt93) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(-853885145, false, ComposableSingletonsMainActivityKt94) as Function2<Composer, Int, Unit>

    internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(-590188120, false, ComposableSingletonsMainActivityKt95) as Function2<Composer, Int, Unit>

    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(-1791092099, false, ComposableSingletonsMainActivityKt96) as Function2<Composer, Int, Unit>

    internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(970838720, false, ComposableSingletonsMainActivityKt98) as Function2<Composer, Int, Unit>

    internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(-129503756, false, ComposableSingletonsMainActivityKt99) as Function2<Composer, Int, Unit>

    internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(-51382667, false, ComposableSingletonsMainActivityKt100) as Function2<Composer, Int, Unit>

    internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(26738422, false, ComposableSingletonsMainActivityKt101) as Function2<Composer, Int, Unit>

    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1563937029, false, ComposableSingletonsMainActivityKt102) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(410276424, false, ComposableSingletonsMainActivityKt103) as Function2<Composer, Int, Unit>

    internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(1532555623, false, ComposableSingletonsMainActivityKt104) as Function2<Composer, Int, Unit>

    internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(947055606, false, ComposableSingletonsMainActivityKt105) as Function2<Composer, Int, Unit>

    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-824161858, false, ComposableSingletonsMainActivityKt106) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(-58278660, false, ComposableSingletonsMainActivityKt107) as Function2<Composer, Int, Unit>

    internal val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(-292249473, false, ComposableSingletonsMainActivityKt109) as Function2<Composer, Int, Unit>

    internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(-370239744, false, ComposableSingletonsMainActivityKt110) as Function2<Composer, Int, Unit>

    internal val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(-448230015, false, ComposableSingletonsMainActivityKt111) as Function2<Composer, Int, Unit>

    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(-1241296195, false, ComposableSingletonsMainActivityKt112) as Function2<Composer, Int, Unit>

    internal val lambda_94: Function2<Composer, Int, Unit> = composableLambdaInstance(-1553257279, false, ComposableSingletonsMainActivityKt113) as Function2<Composer, Int, Unit>

    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(829443182, false, ComposableSingletonsMainActivityKt114) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(1636682753, false, ComposableSingletonsMainActivityKt115) as Function2<Composer, Int, Unit>

    internal val lambda_97: Function2<Composer, Int, Unit> = composableLambdaInstance(1558692482, false, ComposableSingletonsMainActivityKt116) as Function2<Composer, Int, Unit>

    internal val lambda_98: Function2<Composer, Int, Unit> = composableLambdaInstance(1480702211, false, ComposableSingletonsMainActivityKt117) as Function2<Composer, Int, Unit>

    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-353574353, false, ComposableSingletonsMainActivityKt118) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(453665218, false, ComposableSingletonsMainActivityKt3) as Function2<Composer, Int, Unit>

    internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(375674947, false, ComposableSingletonsMainActivityKt4) as Function2<Composer, Int, Unit>

    internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1536591888, false, ComposableSingletonsMainActivityKt5) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1279072500, false, ComposableSingletonsMainActivityKt6) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(2119359838, false, ComposableSingletonsMainActivityKt7) as Function2<Composer, Int, Unit>

    internal val lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(-729352317, false, ComposableSingletonsMainActivityKt8) as Function2<Composer, Int, Unit>

    internal val lambda_106: Function2<Composer, Int, Unit> = composableLambdaInstance(-807342588, false, ComposableSingletonsMainActivityKt9) as Function2<Composer, Int, Unit>

    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1548997993, false, ComposableSingletonsMainActivityKt10) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_108: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(739541626, false, ComposableSingletonsMainActivityKt11) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(636619638, false, ComposableSingletonsMainActivityKt12) as Function2<Composer, Int, Unit>

    internal val lambda_110: Function2<Composer, Int, Unit> = composableLambdaInstance(-349963051, false, ComposableSingletonsMainActivityKt14) as Function2<Composer, Int, Unit>

    internal val lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1648530679, false, ComposableSingletonsMainActivityKt15) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(903486296, false, ComposableSingletonsMainActivityKt16) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(327865564, false, ComposableSingletonsMainActivityKt17) as Function2<Composer, Int, Unit>

    internal val lambda_114: Function2<Composer, Int, Unit> = composableLambdaInstance(-1120141283, false, ComposableSingletonsMainActivityKt18) as Function2<Composer, Int, Unit>

    internal val lambda_115: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1437460624, false, ComposableSingletonsMainActivityKt19) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(1309203165, false, ComposableSingletonsMainActivityKt20) as Function2<Composer, Int, Unit>

    internal val lambda_117: Function2<Composer, Int, Unit> = composableLambdaInstance(356001532, false, ComposableSingletonsMainActivityKt21) as Function2<Composer, Int, Unit>

    /**
     * The last entry in the object. A new shared lambda needs its own property and a key not
     * already used above. Reusing a block object or key between two properties would make two UI
     * slots share one group identity.
     */
    internal val lambda_118: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1093212711, false, ComposableSingletonsMainActivityKt22) as Function3<RowScope, Composer, Int, Unit>
}
