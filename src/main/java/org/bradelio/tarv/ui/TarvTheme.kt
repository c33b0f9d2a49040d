package org.bradelio.tarv.ui

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.bradelio.tarv.R

val JetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Dark Material theme in TARV's colours, set in the mono font. */
@Composable
fun TarvTheme(content: @Composable () -> Unit) {
    val t = Typography()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = TarvColors.accent, onPrimary = TarvColors.bg, secondary = TarvColors.RadioCyan,
            background = TarvColors.bg, onBackground = TarvColors.onBg, surface = TarvColors.Panel,
            onSurface = TarvColors.onBg, onSurfaceVariant = TarvColors.dim, outline = TarvColors.Line,
        ),
        typography = t.copy(
            bodyLarge = t.bodyLarge.copy(fontFamily = JetBrainsMono),
            bodyMedium = t.bodyMedium.copy(fontFamily = JetBrainsMono),
            bodySmall = t.bodySmall.copy(fontFamily = JetBrainsMono),
            titleMedium = t.titleMedium.copy(fontFamily = JetBrainsMono),
            labelLarge = t.labelLarge.copy(fontFamily = JetBrainsMono, fontWeight = FontWeight.Medium),
        ),
        content = content,
    )
}

/** Phosphor text: the mono font in [color] with a soft glow of the same colour. */
fun TextStyle.crtText(color: Color): TextStyle =
    copy(color = color, fontFamily = JetBrainsMono, shadow = Shadow(color.copy(alpha = 0.5f), blurRadius = 6f))

/** AGSL pass: scanlines, a colour split that grows with the bass and a roll while a transition runs. */
private const val CRT_AGSL = """
uniform shader content;
uniform float time;
uniform float bass;
uniform float trans;
uniform float variant;
half4 main(float2 p) {
    float2 q = p + float2(sin(p.y * 0.01 * variant + time * 30.0) * 24.0 * trans, 0.0);
    float s = 1.0 + 3.0 * bass;
    half4 c = content.eval(q);
    c.r = content.eval(q + float2(s, 0.0)).r;
    c.b = content.eval(q - float2(s, 0.0)).b;
    return half4(c.rgb * (0.86 + 0.14 * sin(p.y * 3.1416)), c.a);
}
"""

/** The CRT shader, or null where AGSL can't be compiled. */
fun crtShader(): RuntimeShader? = runCatching { RuntimeShader(CRT_AGSL) }.getOrNull()

/** Draws the content through the CRT pass driven by [crtState]; without a shader only the fade remains. */
fun Modifier.crt(crtState: CrtState, shader: RuntimeShader?): Modifier = graphicsLayer {
    alpha = 1f - 0.4f * crtState.trans
    if (shader != null) {
        shader.setFloatUniform("time", crtState.time)
        shader.setFloatUniform("bass", crtState.bass)
        shader.setFloatUniform("trans", crtState.trans)
        shader.setFloatUniform("variant", crtState.transVariant)
        renderEffect = RenderEffect.createRuntimeShaderEffect(shader, "content").asComposeRenderEffect()
    }
}
