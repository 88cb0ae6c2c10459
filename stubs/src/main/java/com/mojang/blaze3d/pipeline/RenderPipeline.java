package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's render pipeline description. */
public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             BindGroupLayout bindGroupLayout, ColorTargetState colorTargetState, PrimitiveTopology topology) {

    /**
     * The snippets are ignored in this stub; the game's builder starts from their merged settings.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    /** A shared part of several pipelines (uniform blocks every pipeline binds). */
    public record Snippet(String name) {
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private BindGroupLayout bindGroupLayout;
        private ColorTargetState colorTargetState;
        private PrimitiveTopology topology;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String path) {
            this.vertexShader = Identifier.parse(path);
            return this;
        }

        public Builder withFragmentShader(Identifier fragmentShader) {
            this.fragmentShader = fragmentShader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayout = layout;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        /**
         * Builds without checking that location or shaders were set; the game's build throws when
         * they are missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(location, vertexShader, fragmentShader, bindGroupLayout, colorTargetState, topology);
        }
    }
}
